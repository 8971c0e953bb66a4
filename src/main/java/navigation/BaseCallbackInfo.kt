package navigation

/**
 * Base of the records that tie a back callback to what owns it.
 */
open class BaseCallbackInfo
