/*
 * Orders category entries by displayOrder, lowest first; entries with equal displayOrder compare
 * as 0.
 */
package com.obvifen.app

import com.obvifen.app.api.CategoryEntry
import kotlin.comparisons.compareValues

internal class RefreshAllCategoryOrder : Comparator<CategoryEntry> {
  override fun compare(o1: CategoryEntry, o2: CategoryEntry): Int =
    compareValues(o1.displayOrder, o2.displayOrder)
}
