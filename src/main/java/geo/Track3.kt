package geo

abstract class Track3 {
    open val points = ArrayList<Any>()
        get() {
            return field
        }

    open val segments = ArrayList<Any>()
        get() {
            return field
        }

    open val waypoints = ArrayList<Any>()
        get() {
            return field
        }

    var length: Double = 0.0
        protected set
    var minAltitude: Double = 0.0
        protected set
    var maxAltitude: Double = 0.0
        protected set
    var maxSpeed: Double = 0.0
        protected set
    var startTime: Long = 0
        protected set
    var endTime: Long = 0
        protected set
    var timestamp: Long = 0
        protected set
    var count: Int = 0
        protected set
}
