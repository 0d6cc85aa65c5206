/*
 * Has no instances: with its only constructor private, null is the only value of this type
 * anywhere else.
 */
package unnamed;

/**
 * Marker type of the package-visible constructors that forward to a private one (as in
 * RefreshTask); callers pass null.
 */
final class AccessTag
{
    private AccessTag()
    {
    }
}
