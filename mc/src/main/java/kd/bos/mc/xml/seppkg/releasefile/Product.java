/*
 * JAXB-bound product of a release list, holding one field and made Comparable so a TreeSet orders
 * products by name.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import java.util.Comparator;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * 仓库中的产品，按名称排序
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Product implements Comparable<Product> {

    @XmlAttribute
    private String name;

    @XmlElement(name = "field")
    private Field field;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    @Override
    public int compareTo(Product o) {
        // Orders by name in String order with null first; products with equal names compare as 0,
        // so a TreeSet keeps only one.
        return Objects.compare(name, o.name, Comparator.nullsFirst(String::compareTo));
    }
}
