/*
 * Abstract base with no state; its protected constructor leaves construction to subclasses.
 */
package com.miberen.mapapp;

public abstract class BaseChartView {
   protected BaseChartView() {
   }
}
