/*
 * Decodes a hexadecimal string, optionally colon-separated, into text built from the decoded
 * bytes. The original argument is returned when decoding fails.
 */
package com.calranex.product.monitor.ep.express.function;

import com.calranex.product.monitor.ep.express.DollarFunction;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * 将16进制转字符串格式.
 *
 */
public class HexDecodeFunction implements DollarFunction {

	public HexDecodeFunction() {
	}

	/**
	 * 将16进制转字符串格式
	 * @param args 参数数组, 第一个参数是16进制字符串，可以带冒号分隔
	 * @return 解码后的字符串，解码失败返回原参数，空参数返回null
	 */
	public String evaluate(String[] args) {
		// Only the first argument is used; an empty array throws an index error here.
		String hexText = args[0];
		if (hexText == null || hexText.trim().equals("")) {
			return null;
		}
		// 去掉冒号分隔符，如 c0a8:6462 => c0a86462
		hexText = hexText.replaceAll(":", "");
		Hex hex = new Hex();
		try {
			// The bytes are turned into a String with the platform default charset; for example,
			// "41:42" becomes "4142" and then "AB". Odd-length or non-hex input raises
			// DecoderException.
			hexText = new String(hex.decode(hexText.getBytes()));
		} catch (DecoderException e) {
			hexText = args[0];
		}
		return hexText;
	}

	public void setContext(Object... context) {
	}
}
