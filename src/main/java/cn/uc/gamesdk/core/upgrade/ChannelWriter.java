/*
 * Writes a channel id as the ZIP comment of an APK. It finds the end-of-central-directory record,
 * then rewrites the record's comment length and the bytes after it.
 */
package cn.uc.gamesdk.core.upgrade;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 把渠道号写为APK（ZIP）的注释
 */
public class ChannelWriter {

    /** ZIP目录结束记录的签名 PK\5\6 */
    private static final int END_SIGNATURE = 0x504b0506;

    /** 目录结束记录的长度（不含注释） */
    private static final int END_LENGTH = 22;

    /**
     * overwrite为false时不改动已有注释；成功返回true
     */
    public boolean write(File apk, String channelId, boolean overwrite) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // A comment is at most 0xffff bytes, so the record starts no earlier than this; the
            // search walks backward from the last possible position.
            long min = Math.max(0, file.length() - END_LENGTH - 0xffff);
            for (long end = file.length() - END_LENGTH; end >= min; end--) {
                file.seek(end);
                // readInt is big-endian, so 0x504b0506 matches the file bytes P, K, 5, 6 in order.
                if (file.readInt() != END_SIGNATURE) {
                    continue;
                }
                file.seek(end + END_LENGTH - 2);
                // The comment length is the record's last two bytes, stored little-endian.
                int oldLength = file.readUnsignedByte() | file.readUnsignedByte() << 8;
                if (oldLength > 0 && !overwrite) {
                    return false;
                }
                byte[] comment = channelId.getBytes("UTF-8");
                file.seek(end + END_LENGTH - 2);
                file.write(comment.length & 0xff);
                file.write(comment.length >> 8);
                file.write(comment);
                // Truncating here drops any longer old comment; for example, id "0" leaves length
                // bytes 01 00 followed by one byte.
                file.setLength(file.getFilePointer());
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }
}
