/*
 * Declares an empty object with no members in this package.
 */
package com.quaritix.sogo

object Generate_all_positve_samples {
}
