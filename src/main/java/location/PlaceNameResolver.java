package location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

/**
 * Names the place at a position (the locality, else the area), through the system geocoder.
 */
public class PlaceNameResolver {
  private static final PlaceNameResolver instance = new PlaceNameResolver();

  public static PlaceNameResolver getInstance() {
    return instance;
  }

  /**
   * The place name, or null when the position is unknown (0, 0) or nothing is found.
   */
  @SuppressWarnings("deprecation")
  public String resolve(Context context, double latitude, double longitude) {
    if ((latitude == 0 && longitude == 0) || !Geocoder.isPresent()) {
      return null;
    }
    try {
      List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
      if (addresses == null || addresses.isEmpty()) {
        return null;
      }
      Address a = addresses.get(0);
      if (a.getLocality() != null) {
        return a.getLocality();
      }
      return a.getSubAdminArea() != null ? a.getSubAdminArea() : a.getAdminArea();
    } catch (Exception e) {
      return null;
    }
  }
}
