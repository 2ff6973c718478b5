package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlType;

/**
 * 微服务补丁应用，与整包补丁的应用相同
 */
@XmlType(name = "sepApp")
public class App extends kd.bos.mc.xml.pkg.App {
}
