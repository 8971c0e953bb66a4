package belverix

/**
 * A back callback; its callers hand in their own.
 */
abstract class BackPressedCallback
