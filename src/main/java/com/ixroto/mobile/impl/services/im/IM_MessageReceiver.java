/*
 * Routes IM notifications to the application listener: an "IM" event becomes an IncomingIM
 * delivered through the dispatcher's notification path, and an "IMResponse" event confirms a
 * message sent by OutgoingIM. If the response's call id is not yet in the service's sent-message
 * list, it is stored there with a null value. OutgoingIM checks the same list when its REST reply
 * arrives and reports success itself when the id is found. Nothing is delivered while the service
 * has no listener.
 */
package com.ixroto.mobile.impl.services.im;

import com.ixroto.mobile.MessageReceiver;
import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.api.services.im.ImApplicationListener;
import com.ixroto.mobile.api.services.im.OutgoingImInterface;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;

public class IM_MessageReceiver extends MessageReceiver {
	
   private static final String TAG = "IM_MessageReceiver";
	
   private IMServiceThreadDispatcher threadDispatcher = IMServiceThreadDispatcher.getInstance();
	
   public IM_MessageReceiver(String msgName) {
      super(msgName);
   }
	
   public IMService getImService() {
      return IMService.getInstance();	
   }
	
   @Override
   public void handleNotification(NotificationData notificationData) {
      final IMService imService = getImService();
      final ImApplicationListener listener = imService.getApplicationListener();
		
      if( listener == null ) {
         LogManager.log(Constants.LogLevel.ERROR, TAG, "IMService Listener was not set correctly!!");
         return;
      }
		
      if(notificationData.getData("eventType").equals("IM")) {			
         // The listener is attached to the IncomingIM, so a reply built with
         // OutgoingIM(IncomingIM, String) reports to the same listener.
         final IncomingIM incomingIM = new IncomingIM(notificationData);
         incomingIM.setImApplicationListener(listener) ;
            threadDispatcher.dispatchNotification(new Runnable() {
		public void run(){                         
	           listener.incomingIM(incomingIM); 
                } 
            });            
        }
        else if(notificationData.getData("eventType").equals("IMResponse")) {
	   final String response = (String) notificationData.getSubData("imresponseNotificationParams",
                   "callid");
           if( imService.isIMinSentMessageList(response) ) {				
		final OutgoingImInterface sentIm = (OutgoingImInterface) imService.getSentMsgList().get(response);
		threadDispatcher.dispatchCallback(new Runnable() {
                public void run(){ 
                    listener.sendSucceeded(sentIm);} });
                       // The entry is removed right after the callback is queued; sentIm was read
                       // beforehand, so the queued runnable still holds it.
                       imService.removeMessageFromList(response);
	   }
           else {
		imService.getSentMsgList().put(response, null);
	   }
        }
}}
