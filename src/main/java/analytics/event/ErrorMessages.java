/*
 * Holds the constant SUCCESS. Its static initializer makes a fixed sequence of
 * EventReporter.message calls with numeric code strings and builds several StringBuilder texts,
 * each a fixed text followed by what message returns for one code. The initializer runs once, when
 * the class is first initialized, in the written order.
 */
package analytics.event;

public abstract class ErrorMessages {
   /**
    * A blank final set in the static block, so this is not a compile-time constant and any read of
    * it from another class first runs the whole initializer; an exception thrown there surfaces as
    * ExceptionInInitializerError, and later accesses fail with NoClassDefFoundError.
    */
   public static final int SUCCESS;

   static {
      // Assigned before any call, so code reached from the calls below that reads SUCCESS back
      // during initialization on this thread already sees 0.
      SUCCESS = 0;
      // Each bare call runs only for whatever message itself does; the order and number of these
      // calls are exactly the order and number EventReporter sees, so moving or dropping one
      // changes that sequence.
      EventReporter.message("66946");
      // Every builder follows one shape: a fixed text is appended first, then the value message
      // returns for a code is appended after it.
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("\u4e8b\u4ef6ID\u548c\u4fdd\u7559\u5b57\u51b2\u7a81|onEvent\u63a5\u53e3\u4f20\u5165\u7684\u4e8b\u4ef6ID\u4e0d\u80fd\u548c\u4fdd\u7559\u5b57\u51b2\u7a81\u3002\u8be6\u89c1\u95ee\u9898\u94fe\u63a5 ");
      stringBuilder.append(EventReporter.message("66946"));
      EventReporter.message("66946");
      EventReporter.message("66946");
      // Reassigning stringBuilder starts a fresh buffer, so texts never accumulate from one entry
      // into the next.
      stringBuilder = new StringBuilder();
      stringBuilder.append("\u4e8b\u4ef6\u5c5e\u6027\u96c6\u5408map\u4e2dkey\u503c\u548c\u4fdd\u7559\u5b57\u51b2\u7a81|\u4e8b\u4ef6\u5c5e\u6027\u96c6\u5408map\u4e2dkey\u503c\u4e0d\u80fd\u548c\u4fdd\u7559\u5b57\u51b2\u7a81\u3002\u8be6\u89c1\u95ee\u9898\u94fe\u63a5 ");
      stringBuilder.append(EventReporter.message("66946"));
      stringBuilder = new StringBuilder();
      // The fixed texts are written as Java unicode escapes, which the compiler turns into the
      // characters they name, so the source stays correct whatever the file encoding.
      stringBuilder.append("\u4e8b\u4ef6ID\u4e3anull\u6216\u8005\u957f\u5ea6\u8d85\u8fc7\u9650\u5236|\u4e8b\u4ef6ID\u4e0d\u80fd\u4e3anull\u3001\u7a7a\u4e32\uff0c\u4e14\u957f\u5ea6\u4e0d\u80fd\u8d85\u8fc7128\u4e2a\u5b57\u7b26\u3002\u8be6\u89c1\u95ee\u9898\u94fe\u63a5 ");
      stringBuilder.append(EventReporter.message("66946"));
      stringBuilder = new StringBuilder();
      stringBuilder.append("\u4e8b\u4ef6\u5c5e\u6027\u96c6\u5408\u53c2\u6570\u4e3a\u7a7a\u6216\u8005\u4e8b\u4ef6\u5c5e\u6027\u96c6\u5408map\u6ca1\u6709\u52a0\u5165K-V\u503c|\u4e8b\u4ef6\u5c5e\u6027\u96c6\u5408\u53c2\u6570map\u5fc5\u987b\u6dfb\u52a0K-V\u503c\u3002\u8be6\u89c1\u95ee\u9898\u94fe\u63a5 ");
      stringBuilder.append(EventReporter.message("66946"));
      stringBuilder = new StringBuilder();
      stringBuilder.append("\u4e8b\u4ef6\u5c5e\u6027\u96c6\u5408map\u4e2dkey\u975e\u6cd5|\u4e8b\u4ef6\u5c5e\u6027\u96c6\u5408\u53c2\u6570map\u4e2dkey\u4e0d\u80fd\u4e3a\u975e\u6cd5\u7684\u3002\u8be6\u89c1\u95ee\u9898\u94fe\u63a5 ");
      stringBuilder.append(EventReporter.message("66946"));
      stringBuilder = new StringBuilder();
      stringBuilder.append("\u4e8b\u4ef6\u5c5e\u6027\u96c6\u5408map\u4e2dvalue\u4e3anull|\u4e8b\u4ef6\u5c5e\u6027\u96c6\u5408\u53c2\u6570map\u4e2dvalue\u4e0d\u80fd\u4e3anull\u3002\u8be6\u89c1\u95ee\u9898\u94fe\u63a5 ");
      stringBuilder.append(EventReporter.message("66946"));
      stringBuilder = new StringBuilder();
      stringBuilder.append("\u4e8b\u4ef6\u5c5e\u6027\u96c6\u5408map\u4e2dvalue\u957f\u5ea6\u8d85\u8fc7\u9650\u5236|\u4e8b\u4ef6\u5c5e\u6027\u96c6\u5408\u53c2\u6570map\u4e2dvalue\u5982\u679c\u4e3a\u5b57\u7b26\u4e32\u65f6\uff0c\u5176\u957f\u5ea6\u4e0d\u80fd\u8d85\u8fc7256\u4e2a\u5b57\u7b26\u3002\u8be6\u89c1\u95ee\u9898\u94fe\u63a5 ");
      stringBuilder.append(EventReporter.message("66946"));
      EventReporter.message("66946");
      EventReporter.message("66946");
      EventReporter.message("66946");
      // The codes move from 66946 to 66948 here and keep rising to the end of the block, each one
      // repeated as many times as it is listed.
      EventReporter.message("66948");
      EventReporter.message("66948");
      EventReporter.message("66948");
      EventReporter.message("66948");
      EventReporter.message("66948");
      EventReporter.message("66948");
      EventReporter.message("66951");
      EventReporter.message("66951");
      EventReporter.message("66951");
      EventReporter.message("66971");
      EventReporter.message("66971");
      EventReporter.message("66971");
      EventReporter.message("66975");
      EventReporter.message("66975");
      stringBuilder = new StringBuilder();
      // The @ in this text is kept literally; nothing in this block puts a value in its place.
      stringBuilder.append("\u5bf9\u4e8e\u9875\u9762@\uff0conPageStart\u548conPageEnd\u8c03\u7528\u5bf9\u7684\u53c2\u6570\u4e0d\u4e00\u81f4\u3002|\u5bf9\u4e8e\u540c\u4e00\u4e2a\u9875\u9762\uff0c\u8bf7\u5148\u8c03\u7528onPageStart\uff0c\u518d\u8c03\u7528onPageEnd\u3002\u8be6\u89c1\u94fe\u63a5 ");
      stringBuilder.append(EventReporter.message("66975"));
      EventReporter.message("66975");
      stringBuilder = new StringBuilder();
      stringBuilder.append("\u5bf9\u4e8e\u9875\u9762@\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u9057\u6f0fonPageStart\u63a5\u53e3\u8c03\u7528\u3002|\u5bf9\u4e8e\u4efb\u610f\u4e00\u4e2a\u9875\u9762\uff0c\u5fc5\u987b\u4f9d\u5e8f\u6210\u5bf9\u8c03\u7528onPageStart\u4ee5\u53caonPageEnd\uff0c\u4e0d\u80fd\u6709\u9057\u6f0f\u3002\u8be6\u89c1\u94fe\u63a5 ");
      stringBuilder.append(EventReporter.message("66975"));
      stringBuilder = new StringBuilder();
      // The next five builders all append the value for code 66976, while the earlier ones use
      // 66946 or 66975.
      stringBuilder.append("\u5f53\u524d\u53d1\u9001\u7b56\u7565\u4e3a\uff1a\u542f\u52a8\u65f6\u53d1\u9001\u3002\u8be6\u89c1\u94fe\u63a5 ");
      stringBuilder.append(EventReporter.message("66976"));
      stringBuilder = new StringBuilder();
      stringBuilder.append("\u5f53\u524d\u53d1\u9001\u7b56\u7565\u4e3a: \u95f4\u9694\u53d1\u9001\u3002\u95f4\u9694\u65f6\u95f4\u4e3a\uff1a@\u79d2\u3002\u8be6\u89c1\u94fe\u63a5 ");
      stringBuilder.append(EventReporter.message("66976"));
      stringBuilder = new StringBuilder();
      stringBuilder.append("\u5f53\u524d\u53d1\u9001\u7b56\u7565\u4e3a: \u96c6\u6210\u6d4b\u8bd5\u3002\u4f46\u662fSDK\u672a\u5207\u6362\u5230\u8c03\u8bd5\u6a21\u5f0f\uff0c\u6240\u4ee5\u540e\u53f0\u8bbe\u7f6e\u672a\u751f\u6548\u3002|\u5982\u60f3\u5207\u6362\u5230\u96c6\u6210\u6d4b\u8bd5\u53d1\u9001\u7b56\u7565\uff0c\u8bf7\u8c03\u7528UMConfigure.setLogEnabled(true)\u5c06SDK\u5207\u6362\u5230\u8c03\u8bd5\u6a21\u5f0f\u3002\u8be6\u89c1\u94fe\u63a5 ");
      stringBuilder.append(EventReporter.message("66976"));
      stringBuilder = new StringBuilder();
      stringBuilder.append("\u5f53\u524d\u53d1\u9001\u7b56\u7565\u4e3a\uff1a\u96c6\u6210\u6d4b\u8bd5\u3002\u8be6\u89c1\u94fe\u63a5 ");
      stringBuilder.append(EventReporter.message("66976"));
      stringBuilder = new StringBuilder();
      stringBuilder.append("\u5f53\u524d\u53d1\u9001\u7b56\u7565\u4e3a: \u51c6\u5b9e\u65f6\u53d1\u9001\u3002\u95f4\u9694\u65f6\u95f4\u4e3a\uff1a@\u79d2\u3002\u8be6\u89c1\u94fe\u63a5 ");
      stringBuilder.append(EventReporter.message("66976"));
      EventReporter.message("66978");
      EventReporter.message("66978");
      // 67310 is requested eleven times in a row, the longest run in the block.
      EventReporter.message("67310");
      EventReporter.message("67310");
      EventReporter.message("67310");
      EventReporter.message("67310");
      EventReporter.message("67310");
      EventReporter.message("67310");
      EventReporter.message("67310");
      EventReporter.message("67310");
      EventReporter.message("67310");
      EventReporter.message("67310");
      EventReporter.message("67310");
      EventReporter.message("67311");
      EventReporter.message("67311");
      EventReporter.message("67312");
      EventReporter.message("67312");
      EventReporter.message("67313");
      EventReporter.message("67316");
      EventReporter.message("67318");
      EventReporter.message("67318");
      EventReporter.message("67319");
      EventReporter.message("67319");
      EventReporter.message("67320");
      EventReporter.message("67320");
      EventReporter.message("67321");
      // Last call of the initializer; only when it returns is the class marked initialized, and
      // any other thread that touched the class in the meantime waits until then.
      EventReporter.message("67322");
   }
}
