/*
 * Reply carrying an app invite: the link to share, its preview image, a promo code and a promotion
 * message, each read by Gson from its JSON key, next to the error fields inherited from
 * MgBaseResponse.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

public class AppInvitesResponse extends MgBaseResponse {

	@SerializedName("app_link_url")
	private String mAppLinkUrl;

	@SerializedName("preview_image_url")
	private String mPreviewImageUrl;

	@SerializedName("promo_code")
	private String mPromoCode;

	@SerializedName("promotion_message")
	private String mPromotionMessage;

	public String getAppLinkUrl() {
		return mAppLinkUrl;
	}

	public String getPreviewImageUrl() {
		return mPreviewImageUrl;
	}

	public String getPromoCode() {
		return mPromoCode;
	}

	public String getPromotionMessage() {
		return mPromotionMessage;
	}
}
