package app.util

/**
 * grid walker that spirals from '0,0' outwards in the supplied 'orientation'.
 */
class SpiralWalker {

    /**
     * The direction of the spiral.
     */
    enum class Orientation {
        CLCK_WISE,

        COUNTER_CLCK_WISE
    }

    /**
     * The direction of the walker.
     */
    enum class Direction {

        LEFT, UP, RIGHT, DOWN
    }

    /**
     * The side length of the current ring.
     */
    private var ringIndex = 0

    private var direction = Direction.LEFT

    /**
     * The index of the offset in the current ring where this [direction] begins.
     */
    private var ringStart = 0

    private var ringHalfWidth = 0

    /**
     * The 0-based index of the current ring.
     */
    private var ringOffset = 0

    /**
     * The 0-based number of steps the walker did so far.
     */
    private var stepCount = 0

    /**
     * The walkers current x position.
     */
    var gridX = 0
        private set

    /**
     * The walkers current y position.
     */
    var gridY = 0
        private set

    /**
     * The direction order for the chosen orientation.
     */
    private var directions: Array<Direction>? = null

    var orientation: Orientation = Orientation.CLCK_WISE
        set(value) {
            field = value

            when (value) {
                Orientation.CLCK_WISE -> {
                    directions = clockwiseDirections
                    direction = Direction.RIGHT
                }

                else -> {
                    directions = counterClockwiseDirections
                    direction = Direction.DOWN
                }
            }
        }

    private var finished = false

    var leftDone = false

    var topDone = false

    var rightDone = false

    var downDone = false

    init {
        orientation = Orientation.CLCK_WISE
    }

    private fun ringSize(idx: Int): Int {
        if (idx == 0) return 1
        val prev = sideLength(idx - 1)
        val current = sideLength(idx)
        return current * current - prev * prev
    }

    private fun sideLength(idx: Int) = 2 * idx + 1

    private fun ringForStep(step: Int): Int {
        var steps = 0
        var ring = 0
        while (true) {
            steps += ringSize(ring)
            if (steps > step) {
                return ring
            }
            ring++
        }
    }

    private fun offsetInRing(position: Int, ringOffset: Int): Int {
        if (ringOffset == 0) return 0

        val prev = sideLength(ringOffset - 1)
        return position - prev * prev
    }

    companion object {
        private val clockwiseDirections = arrayOf(Direction.RIGHT, Direction.DOWN, Direction.LEFT, Direction.UP)

        private val counterClockwiseDirections = arrayOf(Direction.DOWN, Direction.RIGHT, Direction.UP, Direction.LEFT)
    }

    fun step(): Boolean {

        // do the next step based on the current direction.
        when (direction) {
            Direction.LEFT -> gridX--
            Direction.UP -> gridY--
            Direction.RIGHT -> gridX++
            Direction.DOWN -> gridY++
        }
        stepCount += 1

        // determine the ring of the new step
        val lastOffset = ringOffset
        ringOffset = ringForStep(stepCount)

        // find out when a ring starts
        if (lastOffset != ringOffset) {
            ringStart = sideLength(ringOffset - 1)
            ringIndex = sideLength(ringOffset)
            ringHalfWidth = (ringSize(ringOffset) - ringStart - ringIndex) / 2
        }

        // get our offset in the ring to figure out what part of the ring we are in
        val currentPosition = offsetInRing(stepCount, ringOffset)

        // select direction based on current part of the ring
        val idx = when {
            currentPosition < ringStart -> 1
            currentPosition < ringStart + ringHalfWidth -> 2
            currentPosition < ringStart + 2 * ringHalfWidth -> 3
            else -> 0
        }

        direction = directions!![idx]

        return !leftDone || !topDone || !rightDone || !downDone
    }

    fun reset() {
        gridX = 0
        gridY = 0

        stepCount = 0
        ringIndex = 0
        ringStart = 0

        ringOffset = 0
        ringHalfWidth = 0
        direction = directions!![0]

        finished = false
        leftDone = false
        topDone = false
        rightDone = false
        downDone = false
    }
}
