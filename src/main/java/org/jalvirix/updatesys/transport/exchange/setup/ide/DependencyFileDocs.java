/*
 * Builds a DependencyFile for one fixed file path and prints the string
 * FlexiUtils.serializeConfigStorable returns for it, so the serialized form of that class can be
 * seen from a plain main method.
 */
package org.jalvirix.updatesys.transport.exchange.setup.ide;

import java.io.File;

import org.jalvirix.storage.StorableValidatorIgnoresMissingSetter;
import org.jalvirix.storage.flexijson.FlexiUtils;
import org.jalvirix.storage.flexijson.mapper.FlexiMapperException;
import org.jalvirix.updatesys.transport.exchange.setup.DependencyFile;

@StorableValidatorIgnoresMissingSetter
public class DependencyFileDocs {

    public static void main(String[] args) throws FlexiMapperException {
        final DependencyFile dp = new DependencyFile(new File("c:/myfile.txt"));

        System.out.println(FlexiUtils.serializeConfigStorable(dp));
    }

}
