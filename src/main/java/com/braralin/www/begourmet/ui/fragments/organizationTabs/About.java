/*
 * Shows a supplier's "about" rich text inside a WebView. The view is inflated first, then
 * onViewCreated takes the Supplier out of the argument bundle, where it travels wrapped in an
 * ObjectWrapperForBinder under the key "supplier". It then sets up the WebView's scripting and
 * storage options and loads one HTML page made of a fixed stylesheet plus the supplier's about
 * markup. When the about text is null or empty, nothing is loaded and the WebView stays blank.
 */
package com.braralin.www.begourmet.ui.fragments.organizationTabs;

import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;

/**
 * Tab fragment whose only state is the supplier read from its arguments each time the view is
 * created.
 */
public class About extends Fragment {

    /**
     * Public and filled in onViewCreated from the "supplier" binder; it keeps its previous value
     * when the bundle has no usable wrapper.
     */
    public Supplier supplier;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; the container only supplies layout params.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (view == null){
            return;
        }
        // Stops when the host activity is missing or closing, since the settings below read the
        // application files directory through getActivity().
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // getting the supplier from argument bundle
        Bundle bundle = getArguments();
        if (bundle != null && bundle.getBinder("supplier") != null) {
            // Only an ObjectWrapperForBinder is unwrapped; any other binder under the key leaves
            // supplier unchanged, and getData's result is cast to Supplier.
            if (bundle.getBinder("supplier") instanceof ObjectWrapperForBinder
                    && (ObjectWrapperForBinder) bundle.getBinder("supplier") != null) {
                supplier = (Supplier) ((ObjectWrapperForBinder) bundle.getBinder("supplier")).getData();
            }
        }

        WebView mWebView = (WebView) view.findViewById(R.id.myWebView);
        mWebView.setVerticalScrollBarEnabled(true);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript, DOM storage, app cache and database storage are all switched on before any
        // content is loaded, so the page is rendered with them from its first load.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);

        // The cache and database folders sit under the app's private files directory, for example
        // ".../files/cache" and ".../files/databases".
        webSettings.setAppCachePath(getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/cache");
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/databases");

        // The page is only built for a non-empty about text, so an absent description produces no
        // request to the WebView.
        if(supplier.about != null && !supplier.about.equals("")){

            StringBuilder sb = new StringBuilder();

            // The styles are scoped to .ql-viewer and its ql- classes: sizes, alignment,
            // right-to-left text, checklists drawn as ballot-box characters, and nested ordered
            // lists whose numbering cycles decimal, lower-alpha, lower-roman by depth. Indent
            // levels add 3em each, so level 4 gets 12em. Before insertion into the body, every
            // backslash-quote pair in the about markup is turned into a plain double quote so
            // escaped attribute quotes become real ones.
            sb.append("<html><head><style>" +
                    ".ql-viewer p,.ql-viewer ol,.ql-viewer ul,.ql-viewer pre,.ql-viewer blockquote,.ql-viewer h1,.ql-viewer h2,.ql-viewer h3,.ql-viewer h4,.ql-viewer h5,.ql-viewer h6 {margin: 0;padding: 0;}"+
                    ".ql-viewer {   padding: 12px 15px;   //border: 1px olid #c1c1c1;}"+
                    ".ql-viewer .ql-font-serif {   font-family: Georgia, Times New Roman, serif;}"+
                    ".ql-viewer .ql-font-monospace {   font-family: Monaco, Courier New, monospace;}"+
                    ".ql-viewer .ql-size-small {   font-size: 0.75em;}"+
                    ".ql-viewer .ql-size-large {   font-size: 1.5em;}"+
                    ".ql-viewer .ql-size-huge {   font-size: 2.5em;}"+
                    ".ql-viewer .ql-direction-rtl {   direction: rtl;   text-align: inherit;}"+
                    ".ql-viewer .ql-align-center {   text-align: center;}"+
                    ".ql-viewer .ql-align-justify {   text-align: justify;}"+
                    ".ql-viewer .ql-align-right {   text-align: right;}"+
                    ".ql-viewer blockquote {   border-left: 4px solid #ccc;   padding-left: 16px;}"+
                    ".ql-viewer code,.ql-viewer pre {   background-color: #f0f0f0;   border-radius: 3px;   padding: 6px 10px;}"+
                    ".ql-viewer ul > li[data-checked=true]::before {content: \'\\2611\';}"+
                    ".ql-viewer ul > li[data-checked=false]::before {content: \'\\2610\';}"+
                    ".ql-viewer ol > li, .ql-viewer ul > li {list-style-type: none ;}"+
                    ".ql-viewer ol  {  counter-reset: mylist}"+
                    ".ql-viewer ol > li:before {  counter-increment: mylist;  content:counter(mylist, decimal) \'. \';}"+
                    ".ql-viewer ol ol > li:before {  content: counter(mylist, lower-alpha) \'. \';}"+
                    ".ql-viewer ol ol ol > li:before {  content: counter(mylist, lower-roman) \'. \';}"+
                    ".ql-viewer ol ol ol ol > li:before {  content: counter(mylist,decimal) \'. \';}"+
                    ".ql-viewer ol ol ol ol ol > li:before {  content: counter(mylist, lower-alpha) \'. \';}"+
                    ".ql-viewer ol ol ol ol ol ol > li:before {  content: counter(mylist, lower-roman) \'. \';}"+
                    ".ql-viewer ol ol ol ol ol ol ol > li:before {  content:counter(mylist, decimal) \'. \';}"+
                    ".ql-viewer ol ol ol ol ol ol ol ol > li:before {  content: counter(mylist, lower-alpha) \'. \';}"+
                    ".ql-viewer ol ol ol ol ol ol ol ol ol > li:before {  content: counter(mylist, lower-roman) \'. \';}"+
                    "/* ql indent */"+
                    ".ql-viewer.ql-indent-1:not(.ql-direction-rtl) {padding-left: 3em;}"+
                    ".ql-viewer .ql-indent-1.ql-direction-rtl.ql-align-right {padding-right: 3em;}"+
                    ".ql-viewer .ql-indent-2:not(.ql-direction-rtl) {padding-left: 6em;}"+
                    ".ql-viewer.ql-indent-2.ql-direction-rtl.ql-align-right {padding-right: 6em;}"+
                    ".ql-viewer .ql-indent-3:not(.ql-direction-rtl) {padding-left: 9em;}"+
                    ".ql-viewer .ql-indent-3.ql-direction-rtl.ql-align-right {padding-right: 9em;}"+
                    ".ql-viewer.ql-indent-4:not(.ql-direction-rtl) {padding-left: 12em;}"+
                    ".ql-viewer .ql-indent-4.ql-direction-rtl.ql-align-right {padding-right: 12em;}"+
                    ".ql-viewer .ql-indent-5:not(.ql-direction-rtl) {padding-left: 15em;}"+
                    ".ql-viewer.ql-indent-5.ql-direction-rtl.ql-align-right {padding-right: 15em;}"+
                    ".ql-viewer .ql-indent-6:not(.ql-direction-rtl) {padding-left: 18em;}"+
                    ".ql-viewer .ql-indent-6.ql-direction-rtl.ql-align-right {padding-right: 18em;}"+
                    ".ql-viewer.ql-indent-7:not(.ql-direction-rtl) {padding-left: 21em;}"+
                    ".ql-viewer .ql-indent-7.ql-direction-rtl.ql-align-right {padding-right: 21em;}"+
                    ".ql-viewer .ql-indent-8:not(.ql-direction-rtl) {padding-left: 24em;}"+
                    ".ql-viewer .ql-indent-8.ql-direction-rtl.ql-align-right {padding-right: 24em;}"+
                    ".ql-viewer .ql-indent-9:not(.ql-direction-rtl) {padding-left: 27em;}"+
                    ".ql-viewer .ql-indent-9.ql-direction-rtl.ql-align-right {padding-right: 27em;}"+
                    "/* video */"+
                    ".ql-viewer .ql-video {display: block;max-width: 100%;}"+
                    ".ql-viewer .ql-video.ql-align-center {margin: 0 auto;}"+
                    ".ql-viewer .ql-video.ql-align-right {margin: 0 0 0 auto;}"+
                    "</style></head><body>" +

                    supplier.about.replace("\\\"", "\"") +

                    "</body></html>");

            // html, mimeType, encoding
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the page is sent base64-encoded, so characters such as '#' or '%' in
                // the markup are not read as URL syntax; getBytes uses the platform default
                // charset and NO_PADDING drops trailing '=' characters.
                mWebView.loadData(Base64.encodeToString(sb.toString().getBytes(), Base64.NO_PADDING), "text/html", "base64");
            }else{
                // Older versions take the raw string with a null base URL and UTF-8 encoding,
                // which needs no escaping of the markup.
                mWebView.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
            }
        }
    }
}
