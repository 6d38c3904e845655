/*
 * Shows the accessibility statement in a web fragment. It gives the base class the layout, the
 * content container and a URL taken from the app's protocol object, sets the toolbar title when
 * the view is ready, and logs a screen view on each resume.
 */
package il.co.eltevik.lupagroupa;

public class AccessibilityFragment extends BaseWebFragment {


    @Override
    public int getLayoutResId() {
        return StyleIds.fragmentAccessibility;
    }

    @Override
    public String getUrl() {
        return getApp().getProtocol().getAccessibilityUrl();
    }

    @Override
    public int getContainerId() {
        return LupaGroupResourceIds.accessibilityContent;
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.accessibilityTitle));
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics2().trackScreen("Accessibility Statement");
    }
}
