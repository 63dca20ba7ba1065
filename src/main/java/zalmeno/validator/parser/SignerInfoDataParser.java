/*
 * Abstract contract that turns raw encoded bytes into a SignerInfoData result.
 */
package zalmeno.validator.parser;

import zalmeno.validator.bean.SignerInfoData;

public abstract class SignerInfoDataParser {

	public abstract SignerInfoData parse(byte[] data);
}
