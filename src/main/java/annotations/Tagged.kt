package annotations

/**
 * Marks a layer class that carries tags (kept in the class file for reflection).
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Tagged
