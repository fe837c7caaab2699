/*
 * Stand-in for the support library's android.support.v4.app.FragmentActivity (not served on Maven
 * Central), which Glide 3 names in its overloads and instanceof checks. The app's screens are androidx
 * activities, so no instance of it exists and Glide treats them as plain activities.
 */
package android.support.v4.app;

/**
 * The body is empty here, while the support library's FragmentActivity adds
 * getSupportFragmentManager to Activity.
 */
public class FragmentActivity extends android.app.Activity {
}
