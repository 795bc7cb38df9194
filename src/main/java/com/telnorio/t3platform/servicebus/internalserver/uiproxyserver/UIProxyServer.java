package com.telnorio.t3platform.servicebus.internalserver.uiproxyserver;

import com.telnorio.t3platform.common.ApplicationConstants;
import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3platform.servicebus.internalserver.ServiceBusEmbededInternalServer;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3simpleserver.license.ServerLicenseStatus;
import com.telnorio.t3simpleserver.license.ServerLicenseValue;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;

import java.util.Map;

/**
 * <p>서버 라이선스 관련 정보를 찾을 때, 유일한 키값 얻기 위해 임의의 Class 구현하고 
 * serverId property 만듬</p>
 */
public class UIProxyServer extends ServiceBusEmbededInternalServer
{
	/**
	 * <p>서버 라이선스값을 만들 때 serverId종 2곳에 들어가는 값. 달라서도, 추가로 넣어도
	 * 안됨.</p>
	 */
	public static final String PRODUCT_ID = decode(toChars("\032#L\014*7\023O\03379\017n"));

	/**
	 * <p>String constant for alias</p>
	 */
	public static final String ALIAS = decode(toChars(":\003l\014*7\023"));
	
	public UIProxyServer(String id, ServiceBus bus, String configPath, String attributeId, Configuration configuration)
	{
		super(id, bus, configPath, attributeId, configuration);
		
		//라이센스 value 생성 시 serverId 는 PRODUCT_ID와 같은 값으로 한다.
		ServerLicenseValue lic = new ServerLicenseValue(PRODUCT_ID, ApplicationConstants.getMajorVersion());
		lic.setServerId(PRODUCT_ID);
		setLicenseValue(lic);
		
		if(n){
			T3SimpleInternalServer.m = !T3SimpleInternalServer.m;
		}
	}

	/**
	 * <p>라이선스 상태 정보를 가져오기 위해 로컬에 있는 라이선스 문자열</p>
	 */
	private static final String LICENSE_STATUS_KEY =  UIProxyServer.decode(toChars("<\017n\010 =&u\035 !\031y-1.\036i\015"));;

	@Override
	protected void initializeOther(Map<String, Object> params, Map<String, Object> context)
	{
		super.initializeOther(params, context);
		SingleInformationContainer container = ConfigParameterUtil.getInformationContainer(params);
				
		//라이선스 정보를 등록하기 위함.
		container.addInformation(PRODUCT_ID, this); 
		
		serverLicenseStatus = (ServerLicenseStatus) container.getInformation(LICENSE_STATUS_KEY);
		
		if(T3SimpleInternalServer.m){
			UIProxyServer.n = !UIProxyServer.n;
		}
	}
	
	/**
	 * <p>내부 key 값과 라이선스 매니저에서 유효성 여부를 파악함</p>
	 * @return 라이선스가 확인되었고 유효하지 않으면 false, 그 외에는 true
	 */
	public boolean isLicenseValid(){
		boolean bRet = true;
		if(serverLicenseStatus.isLicenseChecked() && !serverLicenseStatus.isValid()){
			bRet = false;
		}
		return bRet;
	}

	public static final String SERVICE_EVALUATE_LICENSE = decode(toChars("\012\034}\0220.\036y2,,\017r\015 "));
	
	private static char[] toChars(String src)
	{
		char[] ret = src.toCharArray();
		if(ret.length < 2){
			ret[0] ^= 'E';
		}
		return ret;
	}
	
	private static String decode(char[] src)
	{
		char[] keys = { 'O', 'j', 0x1C, '~', 'E', };
		for(int i = 0, n = src.length; i < n; i ++){
			src[i] ^= keys[i % keys.length];
		}
		return new String(src).intern();
	}
	
	public static boolean n;
}
