package hydraulic.conveyor.mac

/** An error answer from one of Apple's servers: the HTTP [statusCode] and the body or a description. */
class AppleServerException(val statusCode: Int, message: String) : Exception(message)
