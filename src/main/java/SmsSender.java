import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
   public byte resultOk = 0;
   public byte resultDenied = 1;
   public byte resultFailed = 2;
   public byte resultError = -1;

   public final byte sendSms(String number, String text, int count) {
      MessageConnection connection = null;

      try {
         String address = "sms://" + number;
         connection = (MessageConnection)Connector.open(address);

         for(byte sent = 0; sent < count; ++sent) {
            TextMessage message = (TextMessage)connection.newMessage("text");
            message.setAddress(address);
            message.setPayloadText(text);
            connection.send(message);
         }

         return this.resultOk;
      } catch (SecurityException e) {
         return this.resultDenied;
      } catch (InterruptedIOException e) {
         return this.resultFailed;
      } catch (IOException e) {
         return this.resultFailed;
      } catch (Exception e) {
         return this.resultError;
      } finally {
         // The connection is closed on every path. A failure to close is printed and does not
         // change the result.
         try {
            if (connection != null) {
               connection.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

      }
   }
}
