// Stand-in for the render SDK's gesture handler of its touch layers (move, scale, rotate the picture
// inside the border). It keeps the settings and reports the matrix of a gesture to its listener.
package widget

import android.graphics.Matrix

class TouchHandler {
    var moveEnabled = true
        private set
    var scaleEnabled = true
        private set
    var locked = false
        private set
    var boundsCheck = true
        private set
    private var listener: ((Matrix) -> Unit)? = null
    val matrix = Matrix()

    fun setTouchEnabled(move: Boolean, scale: Boolean) {
        moveEnabled = move
        scaleEnabled = scale
    }

    fun setEnabled(move: Boolean, scale: Boolean) = setTouchEnabled(move, scale)

    fun configure(move: Boolean, scale: Boolean) = setTouchEnabled(move, scale)

    fun setGestureEnabled(zoom: Boolean, rotate: Boolean, transform: Boolean) {}

    fun setConfig(zoom: Boolean, rotate: Boolean, transform: Boolean) {}

    fun configureAll(autoZoomIn: Boolean, autoRotate: Boolean, autoTransform: Boolean) {}

    fun setBoundsCheck(check: Boolean) {
        boundsCheck = check
    }

    fun setBoundaryLimited(limited: Boolean) = setBoundsCheck(limited)

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    fun setOnMatrixChangeListener(listener: (Matrix) -> Unit) {
        this.listener = listener
    }

    fun setOnMatrixChangedListener(listener: (Matrix) -> Unit) = setOnMatrixChangeListener(listener)

    fun setMatrixListener(listener: (Matrix) -> Unit) = setOnMatrixChangeListener(listener)

    fun setOnMatrixChanged(listener: (Matrix) -> Unit) = setOnMatrixChangeListener(listener)

    /**
     * Applies a gesture's transform and reports the new matrix.
     */
    fun applyGesture(change: Matrix) {
        if (locked) return
        matrix.postConcat(change)
        listener?.invoke(Matrix(matrix))
    }

    fun reset() {
        matrix.reset()
        listener?.invoke(Matrix(matrix))
    }
}
