package com.bribetor.bestwifi;

import android.os.RemoteException;

/**
 * Class to allow us to expose methods on the service stub.
 */
public class ServiceStubProvider {
	private final BackgroundService service;
	
	ServiceStubProvider(BackgroundService service) {
		this.service = service;
	}
	
	/**
	 * Each call builds a new Stub that forwards calls to the service held here.
	 */
	IBackgroundService.Stub getStub() {
		return new IBackgroundService.Stub() {			
			@Override
			public void doNothing() {
				service.doNothing();
			}

			@Override
			public void setNextScanDue(long timeMilis) throws RemoteException {
				service.setNextScanDue(timeMilis);				
			}
						
		};
	}
}
