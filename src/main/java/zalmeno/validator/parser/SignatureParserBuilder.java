/*
 * Discovers parser builders through ServiceLoader, sorts them by ParserBuilderOrder and picks a
 * parser for an input. findParser loads the shared static list on first use, computes the DER
 * identifier once and asks each builder in turn to build, handing DER builders the identifier
 * first. The first parser with a valid format wins; otherwise it returns the last non-null parser,
 * or null if none was built.
 */
package zalmeno.validator.parser;

import zalmeno.validator.parser.annotations.ParserBuilderOrder;
import zalmeno.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;

public abstract class SignatureParserBuilder implements Comparable<SignatureParserBuilder> {

	private static List<SignatureParserBuilder> builders = null;
	
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	public abstract SignatureParser build(InputHandler handler);
	
	private synchronized static void loadBuilders(){
		// A list that loaded but came out empty is loaded again on the next call, because only a
		// non-empty list counts as done.
		if(builders!=null && !builders.isEmpty()){
			return;
		}
		builders = new LinkedList<SignatureParserBuilder>();
		ServiceLoader<SignatureParserBuilder> parsers = ServiceLoader.load(SignatureParserBuilder.class, SignatureParserBuilder.class.getClassLoader());
		Iterator<SignatureParserBuilder> i = parsers.iterator();
		while(i.hasNext()){
			builders.add(i.next());
		}
		try{
			Collections.sort(builders);
		}
		catch(Exception e){
			logger.error(e.getMessage(), e);
		}
	}
	
	public final static SignatureParser findParser(InputHandler in){
		if(builders==null){
			loadBuilders();
		}
		SignatureParser parser = null;
		Iterator<SignatureParserBuilder> i = builders.iterator();
		String derId = DerParserUtils.retrieveDerID(in);
		
		// keep the last parser built, stop at the first one with a valid format
		while(i.hasNext()){
			SignatureParser p = null;
			SignatureParserBuilder m = i.next();
			// Locking the builder keeps the set-identifier and build steps together, because
			// DerParserBuilder keeps the identifier in a field that all callers share.
			synchronized(m){
				if(m instanceof DerParserBuilder){
					((DerParserBuilder)m).setPrecalculatedDerId(derId);
				}
				p = m.build(in);
			}
			if(p==null){
				continue;
			}
			parser = p;
			if(!p.isInvalidFormat()){
				break;
			}
		}
		return parser;
	}

	public int compareTo(SignatureParserBuilder arg0) {
		// Builders without the annotation rank as 100, the annotation's own default. For example,
		// order 2 against an unannotated builder gives 2-100=-98, so the ordered builder sorts
		// first.
		int o1 = 100;
		int o2 = 100;
	
		if(retrieveOrderAnnotation(this)!=null){
			o1 = retrieveOrderAnnotation(this).order();
		}
		if(retrieveOrderAnnotation(arg0)!=null){
			o2 = retrieveOrderAnnotation(arg0).order();
		}
		return o1-o2;
	}
	
	public static ParserBuilderOrder retrieveOrderAnnotation(SignatureParserBuilder b){
		if(b.getClass().getAnnotations().length>0){
			for(Annotation a : b.getClass().getAnnotations()){
				if(a instanceof ParserBuilderOrder){
					return (ParserBuilderOrder) a;
				}
			}
		}
		return null;
	}
	
	
}
