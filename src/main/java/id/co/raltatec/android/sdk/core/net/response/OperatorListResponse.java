/*
 * Reply listing operators under "operator_list" as SOperator entries, next to the error and
 * message fields inherited from MgBaseResponse.
 */
package id.co.raltatec.android.sdk.core.net.response;

import com.google.gson.annotations.SerializedName;

import id.co.raltatec.android.sdk.core.model.SOperator;

import java.util.List;

public class OperatorListResponse extends MgBaseResponse {

	@SerializedName("operator_list")
	private List<SOperator> mOperatorList;

	public List<SOperator> getOperatorList() {
		return mOperatorList;
	}
}
