/*
 * Replaces the kept descriptor only when t_2.d on the two visibilities returns a negative value;
 * null or non-negative keeps it, and an empty collection throws at result!!.
 */
package descriptors

import n1.b_2
import n1.t_2

fun findMostVisible(descriptors: Collection<b_2>): b_2 {
    descriptors.isEmpty()
    var result: b_2? = null
    for (descriptor in descriptors) {
        if (result != null) {
            val comparison = t_2.d(result.visibility, descriptor.visibility)
            if (comparison == null || comparison >= 0) continue
        }
        result = descriptor
    }
    return result!!
}
