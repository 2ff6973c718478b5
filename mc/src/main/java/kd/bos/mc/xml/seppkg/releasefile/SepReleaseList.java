/*
 * Root JAXB binding shared by the micro-service release list files, holding products sorted by
 * name.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 微服务补丁仓库描述文件 sepReleaseList.xml、emerReleaseList.xml、langReleaseList.xml
 */
@XmlRootElement(name = "sepReleaseList")
@XmlAccessorType(XmlAccessType.FIELD)
public class SepReleaseList {

    @XmlElement(name = "product")
    private TreeSet<Product> products;

    public TreeSet<Product> getProducts() {
        return products;
    }

    public void setProducts(TreeSet<Product> products) {
        this.products = products;
    }
}
