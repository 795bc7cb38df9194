// Stand-in for the maker's server framework.
package com.telnorio.t3simpleserver.resultprovider;

public interface ServiceResultProviderFactoryInterface {
	ServiceResultProviderInterface createServiceResultProvider();
}
