/*
 * Builds a TSRParser only when the precomputed DER identifier equals one fixed identifier string,
 * and returns null for any other or missing identifier so that findParser moves on. Order 2 ranks
 * this builder ahead of unannotated builders, which count as 100.
 */
package zalmeno.validator.parser.tsa;

import zalmeno.validator.parser.DerParserBuilder;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

@ParserBuilderOrder(order=2)
public class TSRParserBuilder extends DerParserBuilder{

	static{
		EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	}

	public SignatureParser internalBuild() {
		if(precalculatedDerId!=null &&  precalculatedDerId.equals("1.2.840.113549.1.9.16.1.4")){
			return  new TSRParser(this);
		}
		return null;
	}

}
