package androidx.databinding;

/**
 * What the data-binding compiler would generate: DataBindingUtil instantiates this class and asks
 * it for the binding of a layout. It hands over to the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.tallevo.android.DataBinderMapperImpl());
  }
}
