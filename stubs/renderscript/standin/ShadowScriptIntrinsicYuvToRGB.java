/*
 * Stand-in for the device's RenderScript driver, which Robolectric lacks: a Robolectric shadow,
 * registered in robolectric.properties, that converts the input allocation's NV21 (YUV420SP) frame
 * into the output allocation's RGBA_8888 pixels, BT.601 video range, as ScriptIntrinsicYuvToRGB does.
 */
package renderscript.standin;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowScriptIntrinsicYuvToRGB {
  private Allocation input;

  @Implementation
  protected void setInput(Allocation ain) {
    input = ain;
  }

  @Implementation
  protected void forEach(Allocation aout) {
    byte[] yuv = ((ShadowAllocation) Shadow.extract(input)).data;
    int w = aout.getType().getX();
    int h = aout.getType().getY();
    byte[] rgba = new byte[w * h * 4];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int vu = w * h + (y / 2) * w + (x / 2) * 2;
        int c = 298 * ((yuv[y * w + x] & 0xff) - 16) + 128;
        int v = (yuv[vu] & 0xff) - 128;
        int u = (yuv[vu + 1] & 0xff) - 128;
        int i = (y * w + x) * 4;
        rgba[i] = clamp((c + 409 * v) >> 8);
        rgba[i + 1] = clamp((c - 100 * u - 208 * v) >> 8);
        rgba[i + 2] = clamp((c + 516 * u) >> 8);
        rgba[i + 3] = (byte) 255;
      }
    }
    ((ShadowAllocation) Shadow.extract(aout)).data = rgba;
  }

  private static byte clamp(int value) {
    return (byte) Math.max(0, Math.min(255, value));
  }
}
