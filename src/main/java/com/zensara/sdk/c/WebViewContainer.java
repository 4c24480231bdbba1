/*
 * A RelativeLayout that builds one WebView in its constructor, sizes it to fill the layout, aligns
 * it to the bottom, and exposes it through getWebView.
 */
package com.zensara.sdk.c;

import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.raltatec.android.CGID.R;

public final class WebViewContainer extends RelativeLayout {
  private WebView webView;

  public WebViewContainer(final Context context) {
    super(context);
    webView = new WebView(context);
    webView.setId(R.anim.design_snackbar_in);
    // Makes the window pan instead of resizing this view when a soft keyboard opens.
    webView.setScrollContainer(false);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    webView.setLayoutParams(params);
    addView(this.webView);
  }

  public final WebView getWebView() {
    return this.webView;
  }
}
