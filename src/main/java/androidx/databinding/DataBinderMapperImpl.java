package androidx.databinding;

/** DataBindingUtil instantiates this class by name; the data-binding compiler would normally generate it. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.altero.pugpigbolt.DataBinderMapperImpl());
    }
}
