/*
 * Supplies two ordered lists of integer ids through one shared instance: getOrder prefers the
 * device's like ids and falls back to a fixed list, while getActiveOrder prefers follow ids and
 * falls back to another fixed list. When type three is disabled, the id 1 is removed from the
 * like, follow or fallback list before it is returned. getOrderAt reads getOrder, and the other
 * lookup helpers read getActiveOrder.
 */
package app.settings2;

import java.util.ArrayList;
import java.util.Iterator;

import app.settings.AppConfig;

public class FeatureConfig
{
  private static FeatureConfig instance = null;
  /**
   * Fixed lists built once in the static block. The getters return these objects themselves, so
   * every caller shares them.
   */
  private static ArrayList<Integer> defaultOrder;
  private static ArrayList<Integer> fallbackOrder;

  public static FeatureConfig getInstance()
  {
    if (instance == null)
      instance = new FeatureConfig();
    return instance;
  }

  public int getOrderAt(int idx)
  {
    // The list is rebuilt on each call, so id 1 may already be gone. Example: the fallback
    // {1,3,5,4,8} with type three off becomes {3,5,4,8}. Index 0 then returns 3 and index 4
    // returns -1. A negative index reaches get and throws.
    ArrayList order = getOrder();
    if (order.size() > idx)
      return ((Integer)order.get(idx)).intValue();
    return -1;
  }

  public ArrayList<Integer> getOrder() { if ((AppConfig.DeviceInfo.getLikeIds() != null) && (!AppConfig.DeviceInfo.getLikeIds().isEmpty()))
    {
      if (!AppConfig.DeviceInfo.isTypeThreeEnabled()) {
        ArrayList ids = AppConfig.DeviceInfo.getLikeIds();
        if (ids.contains(Integer.valueOf(1))) {
          // Removes 1 from the list getLikeIds returned, then calls getLikeIds again for the
          // result.
          ids.remove(Integer.valueOf(1));
        }
      }
      return AppConfig.DeviceInfo.getLikeIds();
    }
    if (!AppConfig.DeviceInfo.isTypeThreeEnabled())
    {
      // This removal changes the static list, and nothing adds 1 back. It stays out even if type
      // three is enabled later.
      if (fallbackOrder.contains(Integer.valueOf(1))) {
        fallbackOrder.remove(Integer.valueOf(1));
      }
    }
    return fallbackOrder;
  }

  public int getActiveOrderAt(int idx) {
    ArrayList order = getActiveOrder();
    if (order.size() > idx)
      return ((Integer)order.get(idx)).intValue();
    return -1;
  }

  public int indexOfOrder(int data) {
    ArrayList order = getActiveOrder();
    // Returns -1 when the id is not in the active order.
    return order.indexOf(Integer.valueOf(data));
  }

  public ArrayList<Integer> getActiveOrder() {
    if ((AppConfig.DeviceInfo.getFollowIds() != null) && (!AppConfig.DeviceInfo.getFollowIds().isEmpty()))
    {
      if (!AppConfig.DeviceInfo.isTypeThreeEnabled()) {
        ArrayList ids = AppConfig.DeviceInfo.getFollowIds();
        if (ids.contains(Integer.valueOf(1))) {
          ids.remove(Integer.valueOf(1));
        }
      }
      return AppConfig.DeviceInfo.getFollowIds();
    }
    return defaultOrder;
  }

  public boolean containsOrder(int orderId) {
    Iterator<Integer> iterator = getActiveOrder().iterator();
    while (iterator.hasNext()) {
      int order = iterator.next().intValue();
      if (order == orderId)
        return true;
    }
    return false; }

  private FeatureConfig() {
  }

  static {
    // The default active order is 0 to 4. getActiveOrder returns it without removing 1.
    defaultOrder = new ArrayList();
    defaultOrder.add(Integer.valueOf(0));
    defaultOrder.add(Integer.valueOf(1));
    defaultOrder.add(Integer.valueOf(2));
    defaultOrder.add(Integer.valueOf(3));
    defaultOrder.add(Integer.valueOf(4));
    fallbackOrder = new ArrayList();
    fallbackOrder.add(Integer.valueOf(1));
    fallbackOrder.add(Integer.valueOf(3));
    fallbackOrder.add(Integer.valueOf(5));
    fallbackOrder.add(Integer.valueOf(4));
    fallbackOrder.add(Integer.valueOf(8));
  }
}
