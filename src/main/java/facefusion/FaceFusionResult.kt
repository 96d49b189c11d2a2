package facefusion

/** The result of a local segment or face algorithm on a layer (see FaceFusionResult2). */
typealias FaceFusionResult = FaceFusionResult2
