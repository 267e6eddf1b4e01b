/*
 * Serializable pair of an Int nit and a Double svm.
 */
package com.xk.flash.ranking

import java.io.Serializable

data class RankingSvm(val nit: Int, val svm: Double): Serializable
