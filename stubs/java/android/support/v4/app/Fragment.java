package android.support.v4.app;

/**
 * Stand-in for the support library's Fragment: AndPermission names it in overloads, so javac needs
 * the class; nothing here uses it.
 */
public class Fragment {
}
