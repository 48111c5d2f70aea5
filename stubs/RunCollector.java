/*
 * Stand-in for the client program's part: loads a collector by class name, gives it the
 * parameter values NAME=value (a name given twice gets both values, in order), calls executeV2()
 * and prints each returned message: the table name, then the header and each row, tab-separated.
 *
 * java -cp target/classes RunCollector <collector class> [NAME=value ...]
 */
import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class RunCollector
{
  public static void main(String[] args) throws Exception
  {
    CollectorV2 collector =
      (CollectorV2) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    Map values = new LinkedHashMap();
    for (int i = 1; i < args.length; i++)
    {
      int equals = args[i].indexOf('=');
      String name = args[i].substring(0, equals);
      if (!values.containsKey(name))
        values.put(name, new Vector());
      ((Vector) values.get(name)).addElement(args[i].substring(equals + 1));
    }
    for (Iterator names = values.keySet().iterator(); names.hasNext();)
    {
      String name = (String) names.next();
      collector.setParameterValues(name, (Vector) values.get(name));
    }
    Message[] messages = collector.executeV2();
    for (int i = 0; i < messages.length; i++)
    {
      System.out.println(messages[i].getTable());
      Vector rows = messages[i].getDataVector();
      for (int j = 0; j < rows.size(); j++)
      {
        Object[] row = (Object[]) rows.elementAt(j);
        StringBuffer line = new StringBuffer();
        for (int k = 0; k < row.length; k++)
          line.append(k == 0 ? "" : "\t").append(row[k]);
        System.out.println(line);
      }
    }
  }
}
