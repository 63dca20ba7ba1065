/*
 * Builds a DTSClient by reflection from the class name stored in the TSA data, calling that
 * class's public constructor that takes TSAData, NetworkConfig and String.
 */
package zalmeno.dts;

import zalmeno.dts.util.IllegalParamException;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.tsa.TSAData;

public class DTSClientFactory {
	
	
	public static DTSClient createDTSClient(final TSAData tadAData, final NetworkConfig netConfig, final String requestedServerUrl) throws IllegalParamException {
		if(tadAData.getDtsClient()!=null && !tadAData.getDtsClient().isEmpty()){
			String dtsClientClass = tadAData.getDtsClient();
			try{
				// Any failure, such as an unknown class, no matching three-argument constructor,
				// or an exception thrown by the constructor itself, becomes an
				// IllegalParamException carrying the class name.
				return (DTSClient) Class.forName(dtsClientClass, false, DTSClient.class.getClassLoader()).getConstructor(TSAData.class, NetworkConfig.class, String.class).newInstance(tadAData,netConfig,requestedServerUrl);
			}catch(Exception e){
				throw  new IllegalParamException("Classloader fails for class:"+dtsClientClass+" "+e.getMessage());
			}
		}else{
			throw  new IllegalParamException("TSAData dtsClient null or empty");
		}
	}
}
