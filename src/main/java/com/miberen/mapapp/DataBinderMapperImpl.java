/*
 * Data-binding mapper for the two tiled-online-layer fragment layouts. A view's layout resource id
 * is translated through layoutIds to a local constant. The view's tag then selects the portrait or
 * landscape binding class. getLayoutId runs the reverse path, from a tag back to the resource id.
 * collectDependencies adds the base adapters mapper, and convertBrIdToString names the 13 bindable
 * property ids.
 */
package com.miberen.mapapp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import databinding.FragAddTiledOnlineLayerNameBinding;
import databinding.FragAddTiledOnlineLayerNameLandBinding;
import databinding.FragAddTiledOnlineLayerUrlBinding;
import databinding.FragAddTiledOnlineLayerUrlLandBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_FRAGADDTILEDONLINELAYERNAME = 1;

  private static final int LAYOUT_FRAGADDTILEDONLINELAYERURL = 2;

  /**
   * Maps layout resource ids to the local constants above; any other id reads as 0 and is not
   * handled here.
   */
  private static final android.util.SparseIntArray layoutIds = new android.util.SparseIntArray(2);

  static {
    layoutIds.put(R.layout.frag_add_tiled_online_layer_name, LAYOUT_FRAGADDTILEDONLINELAYERNAME);
    layoutIds.put(R.layout.frag_add_tiled_online_layer_url, LAYOUT_FRAGADDTILEDONLINELAYERURL);
  }
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    // Zero means the layout belongs to another mapper, and the method falls through to null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        // Each handled layout needs a tag, because only the tag tells the portrait and landscape
        // variants apart.
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGADDTILEDONLINELAYERNAME: {
          // Example: layoutId R.layout.frag_add_tiled_online_layer_name maps to 1, and the tag
          // layout-land/frag_add_tiled_online_layer_name_0 yields the landscape binding. The same
          // layout with tag layout/frag_add_tiled_online_layer_name_0 yields the portrait one.
          if ("layout-land/frag_add_tiled_online_layer_name_0".equals(tag)) {
            return new FragAddTiledOnlineLayerNameLandBinding(bindingComponent, view);
          }
          if ("layout/frag_add_tiled_online_layer_name_0".equals(tag)) {
            return new FragAddTiledOnlineLayerNameBinding(bindingComponent, view);
          }
          // A tag naming neither variant, such as one from the url layout, is rejected rather than
          // returning null.
          throw new IllegalArgumentException("The tag for frag_add_tiled_online_layer_name is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGADDTILEDONLINELAYERURL: {
          if ("layout-land/frag_add_tiled_online_layer_url_0".equals(tag)) {
            return new FragAddTiledOnlineLayerUrlLandBinding(bindingComponent, view);
          }
          if ("layout/frag_add_tiled_online_layer_url_0".equals(tag)) {
            return new FragAddTiledOnlineLayerUrlBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for frag_add_tiled_online_layer_url is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Both tag variants of a layout map to the same resource id, so either name-layout tag returns
    // R.layout.frag_add_tiled_online_layer_name.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    if (tmpVal == null) {
      return 0;
    }
    return tmpVal;
  }
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }
  /**
   * For multi-view bindings only the first view's tag is checked and no binding is built, so a
   * handled layout returns null just as an unknown one does.
   */
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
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
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(4);
    static {
      sKeys.put("layout-land/frag_add_tiled_online_layer_name_0", R.layout.frag_add_tiled_online_layer_name);
      sKeys.put("layout/frag_add_tiled_online_layer_name_0", R.layout.frag_add_tiled_online_layer_name);
      sKeys.put("layout-land/frag_add_tiled_online_layer_url_0", R.layout.frag_add_tiled_online_layer_url);
      sKeys.put("layout/frag_add_tiled_online_layer_url_0", R.layout.frag_add_tiled_online_layer_url);
    }
  }
}
