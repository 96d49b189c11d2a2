package kb

/** The state of an AI photo job as the cloud reports it; any other value means it still runs. */
enum class AiPhotoStatus { queue, running, success, failure, close, overtime }
