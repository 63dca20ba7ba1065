/*
 * Base builder for DER parsers that reads the input's DER identifier once and passes it to
 * internalBuild through precalculatedDerId. findParser in SignatureParserBuilder sets the
 * identifier before it calls build, so build skips its own lookup on that path.
 */
package zalmeno.validator.parser;

import zalmeno.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

public abstract class DerParserBuilder extends SignatureParserBuilder {
	
	static{
		EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	}
	
	protected String precalculatedDerId = null;
	
	public String getPrecalculatedDerId() {
		return precalculatedDerId;
	}

	public void setPrecalculatedDerId(String precalculatedDerId) {
		this.precalculatedDerId = precalculatedDerId;
	}

	public SignatureParser build(final InputHandler handler){
		//if precalculated is not set, then do the parsing once for all. 
		if(precalculatedDerId == null) {
			// Once set, the identifier stays cached on this builder, so a later build without a
			// new setPrecalculatedDerId call reuses it.
			precalculatedDerId = DerParserUtils.retrieveDerID(handler);
		}
		//call the internal build
		return internalBuild();
	}
	
	public abstract SignatureParser internalBuild();
}
