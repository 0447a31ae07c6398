/**
 * Stand-in for the SMS billing service, which is not rebuilt here. Every send answers unpaid: it
 * never charges, never writes MainCanvas.savedMoney nor the "gameMoney4" record.
 */
public class SmsPayment {
   /** One screen line each, shown by MainCanvas after a failed send. */
   public static String[] failureReasons = {
         "\u53d1\u9001\u5931\u8d25", // 发送失败
         "\u77ed\u4fe1\u670d\u52a1\u4e0d\u53ef\u7528" // 短信服务不可用
   };

   /** Result 2: the send failed. */
   public byte sendWithRetry(byte code) {
      return 2;
   }

   public byte sendCode(byte code) {
      return 2;
   }
}
