/*
 * Stand-in for the host of javadoc's old doclet API (com.sun.javadoc, gone since JDK 13): a doclet of
 * JDK 17's javadoc (jdk.javadoc.doclet) that declares the options DaltaliaDoclet reads (-d,
 * -linksFile, -linkIgnorePackages; -sourcepath is javadoc's own), builds the com.sun.javadoc
 * objects of stubs/ over the elements and doc comments javadoc parsed, one object per element,
 * then calls DaltaliaDoclet.validOptions and DaltaliaDoclet.start.
 *     javadoc -doclet org.daltalia.stubs.javadoc.DocletAdapter -docletpath <tools jar and lib>
 *             -sourcepath <src> -d <out> -linksFile <file> -linkIgnorePackages <file> <packages>
 */
package org.daltalia.stubs.javadoc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;
import javax.tools.JavaFileManager;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;

import org.daltalia.tools.doc.javadoc.DaltaliaDoclet;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.ConstructorDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.ParamTag;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.ParameterizedType;
import com.sun.javadoc.RootDoc;
import com.sun.javadoc.SourcePosition;
import com.sun.javadoc.Tag;
import com.sun.javadoc.Type;
import com.sun.source.doctree.DocCommentTree;
import com.sun.source.doctree.DocTree;
import com.sun.source.doctree.ParamTree;
import com.sun.source.doctree.ReturnTree;
import com.sun.source.util.DocTrees;
import com.sun.source.util.TreePath;

import jdk.javadoc.doclet.Doclet;
import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

/**
 * Runs DaltaliaDoclet under this JDK's javadoc
 */
public class DocletAdapter implements Doclet
{
    private final Map<String, String> _options = new LinkedHashMap<>();
    private final Map<Element, Object> _docs = new HashMap<>();
    private Reporter _reporter;
    private DocletEnvironment _environment;
    private DocTrees _trees;

    @Override
    public void init(Locale locale, Reporter reporter)
    {
        _reporter = reporter;
    }

    @Override
    public String getName()
    {
        return "DaltaliaDoclet";
    }

    @Override
    public Set<? extends Option> getSupportedOptions()
    {
        return Set.of(new ValueOption("-d", "The output folder"), new ValueOption("-linksFile", "The file listing the javadoc sites to link to"),
                new ValueOption("-linkIgnorePackages", "The file listing the packages not to link"));
    }

    @Override
    public SourceVersion getSupportedSourceVersion()
    {
        return SourceVersion.latest();
    }

    @Override
    public boolean run(DocletEnvironment environment)
    {
        _environment = environment;
        _trees = environment.getDocTrees();

        // The options given to DaltaliaDoclet are only the three declared in getSupportedOptions
        // plus -sourcepath, which is added only when the file manager is a StandardJavaFileManager
        // with a source path set. The old javadoc's RootDoc.options() instead listed every option
        // given on the command line.
        List<String[]> options = new ArrayList<>();
        _options.forEach((name, value) -> options.add(new String[] {name, value}));
        JavaFileManager fileManager = environment.getJavaFileManager();
        if (fileManager instanceof StandardJavaFileManager && ((StandardJavaFileManager) fileManager).getLocation(StandardLocation.SOURCE_PATH) != null)
        {
            List<String> sourcePath = new ArrayList<>();
            ((StandardJavaFileManager) fileManager).getLocation(StandardLocation.SOURCE_PATH).forEach(f -> sourcePath.add(f.getPath()));
            options.add(new String[] {"-sourcepath", String.join(File.pathSeparator, sourcePath)});
        }
        String[][] optionArray = options.toArray(new String[0][]);
        ClassDoc[] classes = ElementFilter.typesIn(environment.getIncludedElements()).stream().map(this::_class).toArray(ClassDoc[]::new);

        RootDoc root = new RootDoc()
        {
            @Override
            public String[][] options()
            {
                return optionArray;
            }

            @Override
            public ClassDoc[] classes()
            {
                return classes;
            }

            @Override
            public void printError(String msg)
            {
                _reporter.print(Diagnostic.Kind.ERROR, msg);
            }
        };
        return DaltaliaDoclet.validOptions(optionArray, root) && DaltaliaDoclet.start(root);
    }

    private ClassDoc _class(TypeElement element)
    {
        return (ClassDoc) _docs.computeIfAbsent(element, e -> new ClassDocImpl((TypeElement) e));
    }

    private <T> T[] _members(TypeElement element, ElementKind kind, boolean filter, Function<Element, T> doc, T[] type)
    {
        return element.getEnclosedElements().stream()
                .filter(e -> e.getKind() == kind && (!filter || _environment.isIncluded(e)))
                .map(e -> _docs.computeIfAbsent(e, doc))
                .collect(Collectors.toList()).toArray(type);
    }

    private String _text(List<? extends DocTree> trees)
    {
        return trees.stream().map(Object::toString).collect(Collectors.joining()).trim();
    }

    /**
     * An option with one value
     */
    private final class ValueOption implements Option
    {
        private final String _name;
        private final String _description;

        ValueOption(String name, String description)
        {
            _name = name;
            _description = description;
        }

        @Override
        public int getArgumentCount()
        {
            return 1;
        }

        @Override
        public String getDescription()
        {
            return _description;
        }

        @Override
        public Kind getKind()
        {
            return Kind.STANDARD;
        }

        @Override
        public List<String> getNames()
        {
            return List.of(_name);
        }

        @Override
        public String getParameters()
        {
            return "<value>";
        }

        @Override
        public boolean process(String option, List<String> arguments)
        {
            _options.put(option, arguments.get(0));
            return true;
        }
    }

    /**
     * The doc of an element: comment, position, modifiers
     */
    private class ElementDoc
    {
        final Element _element;

        ElementDoc(Element element)
        {
            _element = element;
        }

        DocCommentTree _comment()
        {
            return _trees.getDocCommentTree(_element);
        }

        public String commentText()
        {
            DocCommentTree comment = _comment();
            return comment == null ? "" : _text(comment.getFullBody());
        }

        public SourcePosition position()
        {
            TreePath path = _trees.getPath(_element);
            if (path == null || _environment.getElementUtils().getOrigin(_element) != javax.lang.model.util.Elements.Origin.EXPLICIT)
            {
                return null;
            }
            long start = _trees.getSourcePositions().getStartPosition(path.getCompilationUnit(), path.getLeaf());
            int line = (int) path.getCompilationUnit().getLineMap().getLineNumber(start);
            // The position here carries only the line number. The old javadoc's SourcePosition
            // also gave the file and the column.
            return () -> line;
        }

        public String qualifiedName()
        {
            return containingClass().qualifiedName() + "." + _element.getSimpleName();
        }

        public ClassDoc containingClass()
        {
            Element enclosing = _element.getEnclosingElement();
            return enclosing instanceof TypeElement ? _class((TypeElement) enclosing) : null;
        }

        public boolean isPublic()
        {
            return _element.getModifiers().contains(Modifier.PUBLIC);
        }

        public boolean isProtected()
        {
            return _element.getModifiers().contains(Modifier.PROTECTED);
        }

        public boolean isPrivate()
        {
            return _element.getModifiers().contains(Modifier.PRIVATE);
        }

        public boolean isPackagePrivate()
        {
            return !isPublic() && !isProtected() && !isPrivate();
        }

        public boolean isStatic()
        {
            return _element.getModifiers().contains(Modifier.STATIC);
        }

        public boolean isFinal()
        {
            return _element.getModifiers().contains(Modifier.FINAL);
        }
    }

    private final class ClassDocImpl extends ElementDoc implements ClassDoc
    {
        private final TypeElement _type;

        ClassDocImpl(TypeElement type)
        {
            super(type);
            _type = type;
        }

        @Override
        public String qualifiedName()
        {
            return _type.getQualifiedName().toString();
        }

        @Override
        public String simpleTypeName()
        {
            return _type.getSimpleName().toString();
        }

        @Override
        public boolean isInterface()
        {
            return _type.getKind().isInterface();
        }

        @Override
        public boolean isClass()
        {
            return _type.getKind().isClass();
        }

        @Override
        public boolean isError()
        {
            return _isSubclassOf("java.lang.Error");
        }

        @Override
        public boolean isException()
        {
            return _isSubclassOf("java.lang.Exception");
        }

        private boolean _isSubclassOf(String name)
        {
            TypeElement parent = _environment.getElementUtils().getTypeElement(name);
            return parent != null && _environment.getTypeUtils().isSubtype(_environment.getTypeUtils().erasure(_type.asType()), parent.asType());
        }

        @Override
        public boolean isAbstract()
        {
            return _type.getModifiers().contains(Modifier.ABSTRACT) || isInterface();
        }

        @Override
        public ClassDoc superclass()
        {
            TypeMirror superclass = _type.getSuperclass();
            return superclass.getKind() == TypeKind.DECLARED ? _class((TypeElement) ((DeclaredType) superclass).asElement()) : null;
        }

        @Override
        public ClassDoc[] interfaces()
        {
            return _type.getInterfaces().stream().map(i -> _class((TypeElement) ((DeclaredType) i).asElement())).toArray(ClassDoc[]::new);
        }

        @Override
        public ClassDoc[] innerClasses()
        {
            return innerClasses(true);
        }

        @Override
        public ClassDoc[] innerClasses(boolean filter)
        {
            return ElementFilter.typesIn(_type.getEnclosedElements()).stream().filter(e -> !filter || _environment.isIncluded(e)).map(DocletAdapter.this::_class).toArray(ClassDoc[]::new);
        }

        @Override
        public FieldDoc[] fields(boolean filter)
        {
            return _members(_type, ElementKind.FIELD, filter, e -> new FieldDocImpl((VariableElement) e), new FieldDoc[0]);
        }

        @Override
        public MethodDoc[] methods(boolean filter)
        {
            return _members(_type, ElementKind.METHOD, filter, e -> new MethodDocImpl((ExecutableElement) e), new MethodDoc[0]);
        }

        @Override
        public ConstructorDoc[] constructors(boolean filter)
        {
            return _members(_type, ElementKind.CONSTRUCTOR, filter, e -> new ConstructorDocImpl((ExecutableElement) e), new ConstructorDoc[0]);
        }

        @Override
        public String toString()
        {
            return qualifiedName();
        }
    }

    private final class FieldDocImpl extends ElementDoc implements FieldDoc
    {
        FieldDocImpl(VariableElement field)
        {
            super(field);
        }

        @Override
        public Type type()
        {
            return new TypeImpl(_element.asType());
        }
    }

    private class ConstructorDocImpl extends ElementDoc implements ConstructorDoc
    {
        ConstructorDocImpl(ExecutableElement executable)
        {
            super(executable);
        }

        @Override
        public String qualifiedName()
        {
            return containingClass().qualifiedName() + "." + (_element.getKind() == ElementKind.CONSTRUCTOR ? containingClass().simpleTypeName() : _element.getSimpleName());
        }

        @Override
        public Parameter[] parameters()
        {
            return ((ExecutableElement) _element).getParameters().stream().map(p -> new Parameter()
            {
                @Override
                public String name()
                {
                    return p.getSimpleName().toString();
                }

                @Override
                public Type type()
                {
                    return new TypeImpl(p.asType());
                }
            }).toArray(Parameter[]::new);
        }

        @Override
        public ParamTag[] paramTags()
        {
            List<ParamTag> tags = new ArrayList<>();
            for (DocTree tag : _blockTags(DocTree.Kind.PARAM))
            {
                ParamTree param = (ParamTree) tag;
                String name = param.getName().getName().toString();
                String comment = _text(param.getDescription());
                tags.add(new ParamTag()
                {
                    @Override
                    public String parameterName()
                    {
                        return name;
                    }

                    @Override
                    public String parameterComment()
                    {
                        return comment;
                    }

                    @Override
                    public String text()
                    {
                        return name + " " + comment;
                    }
                });
            }
            return tags.toArray(new ParamTag[0]);
        }

        List<DocTree> _blockTags(DocTree.Kind kind)
        {
            DocCommentTree comment = _comment();
            return comment == null ? List.of() : comment.getBlockTags().stream().filter(t -> t.getKind() == kind).collect(Collectors.toList());
        }
    }

    private final class MethodDocImpl extends ConstructorDocImpl implements MethodDoc
    {
        MethodDocImpl(ExecutableElement method)
        {
            super(method);
        }

        @Override
        public Type returnType()
        {
            return new TypeImpl(((ExecutableElement) _element).getReturnType());
        }

        @Override
        public Tag[] tags(String tagname)
        {
            // Only the name "return" yields tags here, each built from one @return block tag; any
            // other name gives an empty array. The old javadoc's Doc.tags returned the block tags
            // of whatever name was asked for.
            return _blockTags(DocTree.Kind.RETURN).stream().filter(t -> "return".equals(tagname))
                    .map(t -> (Tag) () -> _text(((ReturnTree) t).getDescription())).toArray(Tag[]::new);
        }
    }

    private final class TypeImpl implements ParameterizedType
    {
        private final TypeMirror _type;

        TypeImpl(TypeMirror type)
        {
            _type = type;
        }

        private TypeMirror _component()
        {
            TypeMirror type = _type;
            while (type.getKind() == TypeKind.ARRAY)
            {
                type = ((ArrayType) type).getComponentType();
            }
            return type;
        }

        @Override
        public String qualifiedTypeName()
        {
            TypeMirror type = _component();
            return type.getKind() == TypeKind.DECLARED ? ((TypeElement) ((DeclaredType) type).asElement()).getQualifiedName().toString() : type.toString();
        }

        @Override
        public String dimension()
        {
            StringBuilder dimension = new StringBuilder();
            for (TypeMirror type = _type; type.getKind() == TypeKind.ARRAY; type = ((ArrayType) type).getComponentType())
            {
                dimension.append("[]");
            }
            return dimension.toString();
        }

        @Override
        public ClassDoc asClassDoc()
        {
            TypeMirror type = _component();
            return type.getKind() == TypeKind.DECLARED ? _class((TypeElement) ((DeclaredType) type).asElement()) : null;
        }

        @Override
        public ParameterizedType asParameterizedType()
        {
            TypeMirror type = _component();
            return type.getKind() == TypeKind.DECLARED && !((DeclaredType) type).getTypeArguments().isEmpty() ? this : null;
        }

        @Override
        public String toString()
        {
            // The result is the qualified name with any type arguments but never the "[]"
            // dimension of an array. The old javadoc's Type.toString included the dimension, so
            // String[][] came out as "String[][]".
            TypeMirror type = _component();
            if (type.getKind() != TypeKind.DECLARED || ((DeclaredType) type).getTypeArguments().isEmpty())
            {
                return qualifiedTypeName();
            }
            return qualifiedTypeName() + "<" + ((DeclaredType) type).getTypeArguments().stream().map(TypeMirror::toString).collect(Collectors.joining(",")) + ">";
        }
    }
}
