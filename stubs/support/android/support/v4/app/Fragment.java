/*
 * Stand-in for the support library's android.support.v4.app.Fragment (not served on Maven Central),
 * which Glide 3 names in its overloads. The app's fragments are androidx fragments and never this one.
 */
package android.support.v4.app;

/**
 * The body is empty here, while the support library's Fragment has lifecycle methods such as
 * onCreateView and getActivity.
 */
public class Fragment {
}
