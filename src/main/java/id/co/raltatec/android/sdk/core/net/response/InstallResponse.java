package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SInstall;

/**
 * Reply wrapping the "install" object; getInstall returns null when that key is missing.
 */
public class InstallResponse extends MgBaseResponse {
	
	@SerializedName("install")
	private SInstall mInstall;
	
	public SInstall getInstall() {
		return mInstall;
	}
	
	public void setInstall(SInstall aInstall) {
		mInstall = aInstall;
	}

}
