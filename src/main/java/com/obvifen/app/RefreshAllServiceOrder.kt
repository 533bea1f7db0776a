/*
 * Orders service bundles by displayOrder, lowest first; bundles with equal displayOrder compare as
 * 0.
 */
package com.obvifen.app

import com.obvifen.app.api.ServiceBundle
import kotlin.comparisons.compareValues

internal class RefreshAllServiceOrder : Comparator<ServiceBundle> {
  override fun compare(o1: ServiceBundle, o2: ServiceBundle): Int =
    compareValues(o1.displayOrder, o2.displayOrder)
}
