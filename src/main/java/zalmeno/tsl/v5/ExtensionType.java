package zalmeno.tsl.v5;


import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One service information extension. Read back from the CDB JSON, its content entries are maps
 * (see ServiceDbItem.getAdditionServiceInfoUris).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtensionType")
public class ExtensionType extends AnyType {
}
