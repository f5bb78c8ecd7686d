/*
 * Data-binding mapper for a module that declares no bound layouts. Its layoutIds and layout-tag
 * tables are empty, so both getDataBinder methods return null and getLayoutId returns 0. Through
 * collectDependencies the framework is pointed at the base adapters mapper and the mapapp mapper,
 * which hold the real bindings. Only the BR id table carries data, and convertBrIdToString reads
 * from it.
 */
package com.miberen.australia;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Empty, so get() yields 0 for every layout id and the tag checks below are never reached.
   */
  private static final android.util.SparseIntArray layoutIds = new android.util.SparseIntArray(0);

  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.miberen.mapapp.DataBinderMapperImpl());
    return result;
  }
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // SparseIntArray.get returns 0 for an absent key, and 0 means this mapper does not handle the
    // layout.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
  /**
   * Returns 0 for a null tag and for any other tag, as the lookup table is empty.
   */
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    if (tmpVal == null) {
      return 0;
    }
    return tmpVal;
  }
  /**
   * SparseArray.get yields null for an id outside 0 to 12.
   */
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // With no views the method returns null before the first element is read.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(13);
    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "baseUrl");
      sKeys.put(2, "cachable");
      sKeys.put(3, "imgExtensionIndex");
      sKeys.put(4, "layerHasServiceLicenseAgreementVisibility");
      sKeys.put(5, "localCacheName");
      sKeys.put(6, "model");
      sKeys.put(7, "name");
      sKeys.put(8, "overlay");
      sKeys.put(9, "serviceLicenseAgreementRead");
      sKeys.put(10, "termsOfUseText");
      sKeys.put(11, "urlSchemeIndex");
      sKeys.put(12, "urlSuffix");
    }
  }
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);
  }
}
