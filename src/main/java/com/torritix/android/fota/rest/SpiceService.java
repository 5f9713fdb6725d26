/*
 * RoboSpice service for the WebService interface whose base URL is read from Constants whenever
 * one is needed, so the address can change while the service runs. getRetrofitService keeps one
 * proxy per interface and rebuilds it when Constants reports that the address changed. JSON is
 * decoded with a default Gson.
 */
package com.torritix.android.fota.rest;

import com.torritix.android.fota.rest.request.WebService;
import com.torritix.android.fota.utils.Constants;
import com.google.gson.Gson;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import java.util.HashMap;
import java.util.Map;

import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

public class SpiceService extends RetrofitGsonSpiceService {

    /**
     * Cache of built proxies keyed by interface class; an entry is replaced whenever it is
     * rebuilt.
     */
    private Map<Class<?>,Object> retrofitInterfaceToServiceMap = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		addRetrofitInterface(WebService.class);

	}

	@Override
	protected String getServerUrl() {
        return Constants.getWsAddress(this);
	}

	@Override
	protected Converter createConverter() {
		Gson gson = new Gson();
		return new GsonConverter(gson);
	}

    // To manage the change of webservice address we build again the retrofit webservices and save it.
    @Override
    protected <T> T getRetrofitService(Class<T> retrofitServiceClass){
        T instance = (T)retrofitInterfaceToServiceMap.get(retrofitServiceClass);
        boolean wsAddressChanged = Constants.hasWsAddressChanged(this);
        // A proxy is rebuilt when none is cached yet or the address changed; otherwise the cached
        // one is reused.
        if (instance == null || wsAddressChanged){
            instance = createRestAdapterBuilder().build().create(retrofitServiceClass);
            retrofitInterfaceToServiceMap.put(retrofitServiceClass, instance);
        }
        return instance;
    }

}
