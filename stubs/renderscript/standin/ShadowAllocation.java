/*
 * Stand-in for the device's RenderScript driver, which Robolectric lacks (its ShadowRenderScript
 * computes nothing): a Robolectric shadow, registered in robolectric.properties, that keeps the
 * bytes copied into an allocation and copies an allocation's bytes out.
 */
package renderscript.standin;

import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Allocation.class)
public class ShadowAllocation {
  byte[] data;

  @Implementation
  protected void copyFromUnchecked(byte[] d) {
    data = d.clone();
  }

  @Implementation
  protected void copyTo(byte[] d) {
    System.arraycopy(data, 0, d, 0, data.length);
  }
}
