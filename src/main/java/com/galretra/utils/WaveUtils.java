/*
 * Converts a raw 16-bit PCM file to WAV by writing a 44-byte RIFF header, then copying the PCM
 * bytes after it unchanged. The header is built from the PCM file's length, the sample rate and
 * the channel count. Its numeric fields are stored little-endian: putInt splits a value into two
 * putShort calls, low half first.
 */
package com.galretra.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 音频格式工具类
 */
public class WaveUtils {

	/**
	 * Writes pcmFile (16-bit samples) as the WAV file wavFile: a 44-byte header, then the PCM.
	 */
	public static void Pcm2Wave(String wavFile, String pcmFile, int sampleRate, short channels) throws IOException {
		int dataLen = (int) new File(pcmFile).length();
		// Bytes per second: for 16000 Hz mono, 16000 * 1 * 2 = 32000.
		int byteRate = sampleRate * channels * 2;
		byte[] header = new byte[44];
		putString(header, 0, "RIFF");
		// The RIFF chunk size counts the 36 header bytes after this field plus the data, so it
		// equals the file length minus 8.
		putInt(header, 4, 36 + dataLen);
		putString(header, 8, "WAVE");
		putString(header, 12, "fmt ");
		putInt(header, 16, 16);
		putShort(header, 20, 1);
		putShort(header, 22, channels);
		putInt(header, 24, sampleRate);
		putInt(header, 28, byteRate);
		putShort(header, 32, channels * 2);
		putShort(header, 34, 16);
		putString(header, 36, "data");
		putInt(header, 40, dataLen);

		InputStream in = new FileInputStream(pcmFile);
		OutputStream out = new FileOutputStream(wavFile);
		try {
			out.write(header);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private static void putString(byte[] b, int off, String s) {
		for (int i = 0; i < 4; i++) {
			b[off + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] b, int off, int v) {
		putShort(b, off, v);
		putShort(b, off + 2, v >> 16);
	}

	private static void putShort(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}
}
