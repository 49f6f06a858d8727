/*
 * Round-trips a URL through QrCodeBitmap.encode and the ZXing QR reader, checking that the image
 * decodes back to the same text.
 */
package app.fileimport

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrCodeBitmapTest {
    @Test
    fun receiveAddressReadsBackFromTheImage() {
        val address = "http://127.0.0.1:8080/"
        // Encoded at a size of 240; a null result fails the test through !!.
        val bitmap = QrCodeBitmap.encode(address, 240)!!
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The bitmap's packed ARGB pixels feed ZXing's luminance source; HybridBinarizer then
        // turns them into black and white for the reader.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(address, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }
}
