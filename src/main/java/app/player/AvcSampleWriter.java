/*
 * Turns video tag payloads into AVC samples for the SampleOutput held by the base class.
 * parseVideoHeader must run first on each tag: it rejects any codec id other than 7 and stores the
 * frame type that writeSampleData later maps to sample flags. writeSampleData reads a packet type
 * and a 3-byte composition offset. The first type-0 packet is parsed as decoder configuration and
 * published as a format. Type-1 packets are rewritten from length-prefixed NAL units to start-code
 * form and committed as one sample.
 */
package app.player;

import app.log.LogHelper;

import app.container.NalUnitUtil;
import app.extractor.AvcConfig;
import app.extractor.SampleOutput;
import app.media.FormatBuilder;
import app.media.MimeTypes;
import app.media.ParserException;
import app.media.util.ParsableBytes;

public final class AvcSampleWriter extends BasePlayer {
   /**
    * Byte width of each NAL length prefix, taken from the configuration; 4 - nalLengthSize is
    * where each prefix is placed in nalSizeBuffer.
    */
   public int nalLengthSize;
   public boolean configParsed;
   public boolean sampleWritten;
   public int frameType;
   public final ParsableBytes startCodeBuffer = new ParsableBytes(NalUnitUtil.START_CODE);
   public final ParsableBytes nalSizeBuffer = new ParsableBytes(4);

   public AvcSampleWriter(SampleOutput output) {
      super(output);
   }

   public final boolean parseVideoHeader(ParsableBytes data) throws UnsupportedFormatException {
      int header = data.readUnsignedByte();
      int type = header >> 4 & 15;
      int codecId = header & 15;
      if(codecId != 7) {
         throw new UnsupportedFormatException(LogHelper.joinNumber(codecId, "Video format not supported: "));
      }

      this.frameType = type;
      return type != 5;
   }

   public final boolean writeSampleData(long timeUs, ParsableBytes data) throws ParserException {
      int packetType = data.readUnsignedByte();
      byte[] bytes = data.data;
      int start = data.position;
      int second = data.position = start + 1;
      // 24 位有符号的合成时间偏移（毫秒）
      int high = (bytes[start] & 255) << 24 >> 8;
      int third = data.position = start + 2;
      int middle = (bytes[second] & 255) << 8 | high;
      data.position = start + 3;
      long sampleTimeUs = (bytes[third] & 255 | middle) * 1000L + timeUs;
      SampleOutput output = (SampleOutput)this.holder;
      // Only the first configuration packet is used; later type-0 packets fall through and return
      // false.
      if(packetType == 0 && !this.configParsed) {
         byte[] config;
         ParsableBytes configData = new ParsableBytes(config = new byte[data.bytesLeft()]);
         data.readBytes(config, 0, data.bytesLeft());
         AvcConfig avcConfig = AvcConfig.parse(configData);
         this.nalLengthSize = avcConfig.nalLengthSize;
         FormatBuilder format = new FormatBuilder();
         format.sampleMimeType = MimeTypes.normalize("video/avc");
         format.codecs = avcConfig.codecs;
         format.width = avcConfig.width;
         format.height = avcConfig.height;
         format.pixelWidthHeightRatio = avcConfig.pixelWidthHeightRatio;
         format.initializationData = avcConfig.initializationData;
         output.format(format.build());
         this.configParsed = true;
         return false;
      }

      if(packetType == 1 && this.configParsed) {
         int flags;
         if(this.frameType == 1) {
            flags = 1;
         } else {
            flags = 0;
         }

         // Frames are dropped until a frame with flags 1 has been written, so the output begins on
         // such a frame.
         if(!this.sampleWritten && flags == 0) {
            return false;
         }

         ParsableBytes lengthBuffer = this.nalSizeBuffer;
         byte[] lengthBytes = lengthBuffer.data;
         // Only the top three bytes need zeroing because the prefix read fills the rest; with
         // nalLengthSize 2 the bytes 01 20 become 00 00 01 20, a unit of 288 bytes.
         lengthBytes[0] = 0;
         lengthBytes[1] = 0;
         lengthBytes[2] = 0;
         int offset = 4 - this.nalLengthSize;
         int sampleSize = 0;

         // 把长度前缀的 NAL 单元改写为起始码格式
         while(data.bytesLeft() > 0) {
            data.readBytes(lengthBuffer.data, offset, this.nalLengthSize);
            lengthBuffer.setPosition(0);
            int unitSize = lengthBuffer.readNalLength();
            ParsableBytes startCode = this.startCodeBuffer;
            startCode.setPosition(0);
            output.sampleData(startCode, 4, 0);
            // Each unit grows the sample by 4 + unitSize, so units of 10 and 20 bytes give
            // sampleSize 38.
            sampleSize += 4;
            output.sampleData(data, unitSize, 0);
            sampleSize += unitSize;
         }

         ((SampleOutput)this.holder).sampleMetadata(sampleTimeUs, flags, sampleSize, 0, null);
         this.sampleWritten = true;
         return true;
      }

      return false;
   }
}
