/*
 * Walks a Procyon type's metadata and fills a map the caller shares, from each referenced type's
 * full name to the classes that refer to it. scan covers the class header, fields, annotations and
 * method signatures, and covers method bodies only when the options ask for them. Bodies go
 * through scanBody and recordOperand, and every path ends in record. record reduces arrays,
 * wildcards and generic instances to named types and merges the referring class into the map, so
 * several scans can add to one map.
 */
package kd.bos.check.core;

import com.strobel.assembler.ir.ExceptionHandler;
import com.strobel.assembler.ir.Instruction;
import com.strobel.assembler.metadata.DynamicCallSite;
import com.strobel.assembler.metadata.FieldDefinition;
import com.strobel.assembler.metadata.FieldReference;
import com.strobel.assembler.metadata.IGenericInstance;
import com.strobel.assembler.metadata.IMethodSignature;
import com.strobel.assembler.metadata.MemberReference;
import com.strobel.assembler.metadata.MetadataSystem;
import com.strobel.assembler.metadata.MethodBody;
import com.strobel.assembler.metadata.MethodDefinition;
import com.strobel.assembler.metadata.MethodHandle;
import com.strobel.assembler.metadata.MethodReference;
import com.strobel.assembler.metadata.ParameterDefinition;
import com.strobel.assembler.metadata.TypeDefinition;
import com.strobel.assembler.metadata.TypeReference;
import com.strobel.assembler.metadata.VariableDefinition;
import com.strobel.assembler.metadata.annotations.CustomAnnotation;
import com.strobel.decompiler.DecompilationOptions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 遍历类的元数据(类声明、字段、方法签名, 完整反编译时含方法体指令), 记录其引用的类: 引用类全名 -> 引用它的类全名
 */
public class ReferenceScan {

    /**
     * Owned by the caller and written in place; each value is the referring class names joined by
     * "##".
     */
    private final Map<String, String> referencesToClass;

    /**
     * The metadata system argument is not kept.
     */
    public ReferenceScan(MetadataSystem metadataSystem, Map<String, String> referencesToClass) {
        this.referencesToClass = referencesToClass;
    }

    public void scan(TypeDefinition type, DecompilationOptions options) {
        // 配置排除内部类时, 内部类不扫描
        if (type.isNested() && options.getSettings().getExcludeNestedTypes()) {
            return;
        }
        // A nested type is reported under its own full name, so a reference made inside an inner
        // class is credited to that inner class and not to the outer one.
        String className = type.getFullName();
        record(type.getBaseType(), className);
        type.getExplicitInterfaces().forEach(t -> record(t, className));
        recordAnnotations(type.getAnnotations(), className);
        for (FieldDefinition field : type.getDeclaredFields()) {
            record(field.getFieldType(), className);
            recordAnnotations(field.getAnnotations(), className);
        }
        for (MethodDefinition method : type.getDeclaredMethods()) {
            recordSignature(method, className);
            method.getThrownTypes().forEach(t -> record(t, className));
            recordAnnotations(method.getAnnotations(), className);
            // 方法体按需从class文件读取, 抽象方法与native方法没有方法体
            MethodBody body = options.isFullDecompilation() ? method.getBody() : null;
            if (body != null) {
                scanBody(body, className);
            }
        }
    }

    private void scanBody(MethodBody body, String className) {
        for (VariableDefinition variable : body.getVariables()) {
            record(variable.getVariableType(), className);
        }
        for (ExceptionHandler handler : body.getExceptionHandlers()) {
            record(handler.getCatchType(), className);
        }
        for (Instruction instruction : body.getInstructions()) {
            // Every operand of every instruction is checked, so type, method, field and call-site
            // operands are found wherever they appear.
            for (int i = 0; i < instruction.getOperandCount(); i++) {
                recordOperand(instruction.getOperand(i), className);
            }
        }
    }

    /**
     * Dispatches on the kind of operand. For a member, both the declaring type and the member's
     * own types count: a call to trd.Lib.one() records trd.Lib, and its int return type is then
     * dropped as a primitive.
     */
    private void recordOperand(Object operand, String className) {
        if (operand instanceof TypeReference) {
            record((TypeReference) operand, className);
        } else if (operand instanceof MemberReference) {
            record(((MemberReference) operand).getDeclaringType(), className);
            if (operand instanceof MethodReference) {
                recordSignature((MethodReference) operand, className);
            } else if (operand instanceof FieldReference) {
                record(((FieldReference) operand).getFieldType(), className);
            }
        } else if (operand instanceof DynamicCallSite) {
            // lambda与方法引用: 调用点签名及引导参数中的方法句柄
            DynamicCallSite callSite = (DynamicCallSite) operand;
            recordSignature(callSite.getMethodType(), className);
            for (Object argument : callSite.getBootstrapArguments()) {
                // A method handle is unwrapped to its method so that it takes the member branch;
                // any other argument recurses as it is, so a type argument is recorded and
                // anything else is ignored.
                recordOperand(argument instanceof MethodHandle ? ((MethodHandle) argument).getMethod() : argument, className);
            }
        }
    }

    /**
     * Takes only the return type and the parameter types; scan adds thrown types itself, and only
     * for declared methods.
     */
    private void recordSignature(IMethodSignature signature, String className) {
        record(signature.getReturnType(), className);
        for (ParameterDefinition parameter : signature.getParameters()) {
            record(parameter.getParameterType(), className);
        }
    }

    private void recordAnnotations(List<CustomAnnotation> annotations, String className) {
        annotations.forEach(annotation -> record(annotation.getAnnotationType(), className));
    }

    /**
     * 数组取元素类型, 泛型实例记录原始类型及类型参数; 基本类型、类型变量及当前类自身不记录
     */
    private void record(TypeReference type, String className) {
        // Example: String[][] loops twice and ends at String.
        while (type != null && type.isArray()) {
            type = type.getElementType();
        }
        if (type == null || type.isPrimitive() || type.isGenericParameter()) {
            return;
        }
        if (type.isWildcardType()) {
            // "? extends Number" records Number, "? super Integer" records Integer, and an
            // unbounded "?" passes null and records nothing.
            record(type.hasExtendsBound() ? type.getExtendsBound() : type.hasSuperBound() ? type.getSuperBound() : null, className);
            return;
        }
        // For List<Map<String, Foo>>, the type arguments are recorded recursively before List
        // itself, so Map, String and Foo are recorded as well.
        if (type instanceof IGenericInstance) {
            ((IGenericInstance) type).getTypeArguments().forEach(t -> record(t, className));
        }
        String importName = type.getFullName();
        // A class's references to itself are skipped. Merge example: if a.B already maps to "x.C",
        // recording a.B from x.D gives "x.C##x.D", and recording it from x.C again leaves the
        // value unchanged.
        if (!importName.equals(className)) {
            // 多个类引用同一个类时, 类名以"##"拼接
            referencesToClass.merge(importName, className, (exist, name) ->
                    Arrays.asList(exist.split("##")).contains(name) ? exist : exist + "##" + name);
        }
    }
}
