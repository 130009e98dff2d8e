package app.wsmessage;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class ParsedMessage {
   public ParsedMessage(String message) throws ParseException {
      this.headers = new HashMap();

      int actionEnd = message.indexOf('\n');
      if(actionEnd == -1) {
         throw new ParseException("no action", 0);
      }

      this.action = message.substring(0, actionEnd);
      int bodyStart = this.parseHeaders(message, actionEnd) + 1;
      int bodyEnd = message.indexOf('\u0000', bodyStart);
      if(bodyEnd == -1) {
         throw new ParseException("no \\0", bodyStart);
      }

      this.body = message.substring(bodyStart, bodyEnd);
   }

   public final String action;
   public final String body;
   public final Map headers;

   // Reads "name:value" lines up to the empty line and returns the index of that line's '\n'.
   public final int parseHeaders(String message, int position) throws ParseException {
      String line;
      while(true) {
         ++position;
         int lineEnd = message.indexOf(10, position);
         if(lineEnd == -1) {
            throw new ParseException("no header", position);
         }

         line = message.substring(position, lineEnd);
         if(line.isEmpty()) {
            return lineEnd;
         }

         int separator = line.indexOf(':');
         if(separator == -1) {
            break;
         }

         String name = line.substring(0, separator);
         String value = line.substring(separator + 1);
         this.headers.put(name, value);

         position = lineEnd;
      }
      throw new ParseException("no separator in header: " + line, position);
   }

   public String getAction() {
      return this.action;
   }

   public String getBody() {
      return this.body;
   }

   public String getHeader(String name) {
      return (String)this.headers.get(name);
   }
}
