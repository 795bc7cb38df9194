// Stand-in for the maker's server framework: the services every server has.
package com.telnorio.t3simpleserver;

public interface T3SimpleServer {

	enum ReservedService {
		InitializeLicense, GetEventLog
	}
}
