package id.co.raltatec.android.sdk.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain menu of what the SDK offers a signed-in user; each entry calls the SDK method of that
 * name with this screen as the SDK's activity.
 */
public class RaltatecUserCenterActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String[] KItems = {"ui_profile", "ui_topup_history", "ui_contact_support"};

    /**
     * The SDK's activity before this screen opened; it gets it back when this screen closes.
     */
    private Activity mPreviousActivity;

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        mPreviousActivity = RaltatecAndroidSdk.getSingleInstance(getApplication()).getContext();
        List<String> items = new ArrayList<String>();
        for (String name : KItems) {
            items.add(getString(ViewUtil.getStringId(name)));
        }
        RaltatecWelcomeActivity.showList(this, items, this);
    }

    @Override
    public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(this);
        switch (aPosition) {
            case 0:
                sdk.displayUserProfile();
                break;
            case 1:
                sdk.displayTopupHistory();
                break;
            case 2:
                sdk.displayContactSupport();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mPreviousActivity != null && mPreviousActivity != this) {
            RaltatecAndroidSdk.getInstance(mPreviousActivity);
        }
        super.onDestroy();
    }
}
