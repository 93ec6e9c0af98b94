/**
 * Fetches a corp id from the server and stores it in GameConfig.corpId, tracked by a static state:
 * 1 while running, 2 when an id or a nonzero corpStatus already exists, and 3 after an attempt or
 * on any later call. After connecting, it sends packet 24 with no payload. A reply starting with
 * 24 and then 1 gives serverPath and serverQuery, which readCredentials stores and buildServerUrl
 * appends to serverBase. At most two requests follow: a redirect holding "corp=" from index 7
 * supplies the id after it, and any other redirect clears the id.
 */
public final class CorpSync {
   private static byte state = 0;

   private static String buildServerUrl() {
      return new StringBuffer().append(GameConfig.serverBase).append(GameConfig.serverPath).append(GameConfig.serverQuery).toString();
   }

   public static final void syncCorp(Engine engine) {
      if (state != 0) {
         state = (byte)3;
      } else {
         state = (byte)1;
         if (!GameConfig.corpId.equals("") || GameConfig.corpStatus != 0) {
            state = (byte)2;
         } else {
            engine.configure(200, false);

            if (engine.connectDefault()) {
               if (engine.consumeFailure()) {
                  engine.closeConnection();
                  return;
               } else if (engine.sendPacket((byte) 24, new byte[0])) {
                  PacketBuffer packet = new PacketBuffer();
                  byte[] response;
                  if ((response = engine.readPacket()) == null) {
                     engine.markIdle();
                     engine.closeConnection();
                     state = (byte)3;
                     return;
                  }

                  packet.setBuffer(response);
                  // ask the server for the corp id, at most twice
                  if (packet.readByte() == 24 && readCredentials(packet)) {
                     for(byte attempt = 0; attempt < 2; ++attempt) {
                        engine.beginRequest();
                        if (!engine.openConnection(buildServerUrl(), (byte)0, true, GameConfig.serverPath) || engine.consumeFailure()) {
                           break;
                        }

                        String line;
                        if ((line = engine.getRedirectLocation()) != null) {
                           if (line.indexOf("corp=", 7) != -1) {
                              GameConfig.corpId = line.substring(line.indexOf("corp=", 7) + 5);
                              break;
                           }

                           GameConfig.corpId = "";
                        } else {
                           engine.readPacket();
                        }

                        engine.markIdle();
                     }
                  }
               }
            }
            engine.markIdle();
            engine.closeConnection();
            state = (byte)3;
            return;
         }

      }
   }

   private static boolean readCredentials(PacketBuffer packet) {
      if (packet.readByte() == 1) {
         GameConfig.serverPath = packet.readString();
         GameConfig.serverQuery = packet.readString();
         return true;
      } else {
         return false;
      }
   }
}
