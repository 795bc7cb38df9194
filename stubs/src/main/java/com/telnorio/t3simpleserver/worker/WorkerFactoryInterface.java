// Stand-in for the maker's server framework.
package com.telnorio.t3simpleserver.worker;

public interface WorkerFactoryInterface {
	WorkerInterface createWorker();
}
